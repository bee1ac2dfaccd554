/*
 * Dismisses the activity's track-info loading dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.lormelin.korayavcinewsong;

import android.widget.Toast;

final class Audio335157ErrorRunnable implements Runnable {
	final Audio335157 activity;

	Audio335157ErrorRunnable(Audio335157 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio335157.GET_TRACK_INFO_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
