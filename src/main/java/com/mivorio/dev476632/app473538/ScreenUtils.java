package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.util.DisplayMetrics;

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
}
