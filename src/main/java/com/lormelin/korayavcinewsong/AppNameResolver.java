/*
 * Resolves the app's display name: it uses a given string resource when one is set, and otherwise
 * the package label.
 */
package com.lormelin.korayavcinewsong;

import android.content.Context;

/**
 * The application's name, for share texts and titles.
 */
public final class AppNameResolver {

    private AppNameResolver() {
    }

    /** The string resource of the application label, 0 if the label is not a resource. */
    public static int getNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string; getName then falls back to
        // loadLabel.
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId if it is set (> 0), else the label the PackageManager gives. */
    public static String getName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        // loadLabel works for both literal and resource labels, so this branch always yields some
        // name.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
