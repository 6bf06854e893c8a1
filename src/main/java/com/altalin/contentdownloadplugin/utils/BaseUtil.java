/*
 * Converts density-independent pixels to pixels using the display density; for example, 10 dp at
 * density 2.0 gives 20 px.
 */
package com.altalin.contentdownloadplugin.utils;

import android.content.Context;

public class BaseUtil {

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
