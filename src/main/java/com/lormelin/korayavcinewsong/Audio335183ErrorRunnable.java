/*
 * Dismisses the activity's track-info loading dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.lormelin.korayavcinewsong;

import android.widget.Toast;

final class Audio335183ErrorRunnable implements Runnable {
	final Audio335183 activity;

	Audio335183ErrorRunnable(Audio335183 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio335183.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
