package com.elratec.djopoakusalah;

import android.content.Context;

/*
 Screen facts for ColumnGridLayoutManager.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True when the smallest screen width is 600dp or more.
     */
    public static boolean isLargeScreen(Context context) {
        // The value stays the same when the screen rotates, so the result doesn't flip between
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width in pixels that the grid's given column count is designed for.
     */
    public static int getDesiredTotalWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_desired_total_width);
    }
}
