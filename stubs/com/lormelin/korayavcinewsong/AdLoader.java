// Stand-in for the ad service, which is not rebuilt here: every call does nothing.
package com.lormelin.korayavcinewsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * No-effect stand-in for the ad loader.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into the layout; does nothing. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would forget the loaded ads; does nothing. */
    public static void reset() {
    }
}
