/*
 * Resolves colour and resource-id attributes against themes and picks black or white icon colours
 * for a background. Each lookup reads one attribute through a single-element TypedArray and
 * recycles it. The theme helpers differ only in their starting point: either a blank theme or a
 * copy of the context's theme, with a style laid over it.
 */
package com.lormelin.korayavcinewsong;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads colours and resource ids from theme attributes, and picks icon colours for a background.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the attribute holds in the context's theme, 0 if missing. */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /** The resource id the attribute points to in the context's theme, 0 if unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        // The array holds only attr, so its value is at index 0; a.recycle() must come after the
        // read, because the array is returned for reuse.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** A new theme holding only the given style. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        // newTheme starts empty, so only the attributes that themeResId defines, or inherits
        // through its parent styles, resolve here.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's android:textColorPrimary, 0 if undefined. */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's android:textColorSecondary, or fallback if undefined. */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** colorPrimary of the context's theme with the given style laid over it. */
    public static int getThemeColor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first, so the style applied next overrides it without
        // changing the context's own theme.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /** Black on a light background, white on a dark one. */
    public static int getIconColorForBackground(int bg) {
        // Setting the alpha byte to FF judges the background by its RGB alone. A luminance above
        // 0.5 gives black: white (1.0) gives BLACK, and dark grey 0x333333 (about 0.03) gives
        // WHITE.
        return ColorUtils.calculateLuminance(bg | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The icon colour for the background at 54% alpha; primaryIconColor when there is no
     * background colour (0).
     */
    public static int getSecondaryIconColor(int bg, int primaryIconColor) {
        // A background of 0 counts as no colour at all, so the caller's own primary icon colour is
        // used unchanged.
        if (bg == 0) {
            return primaryIconColor;
        }
        // Keeps the RGB of black or white and sets alpha to 0x8A (138 of 255). On a dark
        // background the result is 0x8AFFFFFF.
        return (getIconColorForBackground(bg) & 0x00FFFFFF) | 0x8A000000;
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
