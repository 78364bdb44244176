/*
 * Converts a pixel count to density-independent units using the system display density.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.res.Resources;

public class Display {
    public static float pixelToDp(int pixels) {
        return pixels / Resources.getSystem().getDisplayMetrics().density;
    }
}
