/*
 * Converts density-independent pixel sizes to whole screen pixels for the current display.
 */
package com.quanoro.Zxing.Demo.view;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * 工具
 */
public class Util {
    /**
     * Truncates toward zero after scaling by density: 3 dp at density 1.5 is 4.5, returned as 4.
     */
    public static int dpToPx(Resources res, int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics());
    }
}
