package com.lormelin.korayavcinewsong;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a toast; track-info fields stay untouched.
 */
final class Audio335157ErrorRunnable implements Runnable {
	final Audio335157 asset;

	Audio335157ErrorRunnable(Audio335157 audio335157) {
		asset = audio335157;
	}

	@Override
	public final void run() {
		asset.removeDialog(3);
		Toast.makeText(asset, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
