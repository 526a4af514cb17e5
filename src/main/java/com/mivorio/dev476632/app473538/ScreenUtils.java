package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class ScreenUtils {
    /**
     * Whether grids pick their column count from their width (res/values bool adaptive_columns).
     */
    public static boolean isAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width a grid's columns are laid out for: the screen's narrower side, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary colour a theme or theme overlay sets, or 0.
     */
    public static int getThemeColor(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }
}
