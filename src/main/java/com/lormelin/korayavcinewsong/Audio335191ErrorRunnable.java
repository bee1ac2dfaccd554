/*
 * When run, removes the activity's getting-track-info dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.lormelin.korayavcinewsong;

import android.widget.Toast;

final class Audio335191ErrorRunnable implements Runnable {
	/**
	 * The activity is held so that run can reach its dialogs; Toast uses it as the Context.
	 */
	final Audio335191 activity;

	Audio335191ErrorRunnable(Audio335191 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		activity.removeDialog(Audio335191.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
