package com.lormelin.korayavcinewsong;

import android.widget.Toast;

final class Audio335191$19 implements Runnable {
	final Audio335191 outer;

	Audio335191$19(Audio335191 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
