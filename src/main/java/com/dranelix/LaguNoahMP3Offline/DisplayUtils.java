package com.dranelix.LaguNoahMP3Offline;

import android.content.Context;

/**
 * Screen facts that the layout managers need.
 */
public class DisplayUtils
{
    /**
     * True for a large screen: a smallest width of 600dp or more.
     */
    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
