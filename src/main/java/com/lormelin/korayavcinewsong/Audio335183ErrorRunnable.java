package com.lormelin.korayavcinewsong;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a toast; track-info fields stay untouched.
 */
final class Audio335183ErrorRunnable implements Runnable {
	final Audio335183 asset;

	Audio335183ErrorRunnable(Audio335183 audio335183) {
		asset = audio335183;
	}

	@Override
	public final void run() {
		asset.removeDialog(3);
		Toast.makeText(asset, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
