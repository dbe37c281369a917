/*
 * Converts dp to pixels, rounding to the nearest pixel: 3 dp at density 2.5 gives 7.5 + 0.5, so 8.
 */
package com.albetix.phone.utils;

import android.content.Context;
import android.content.res.Resources;

public class DpUtil {

    public static int dip2px(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static int dp2px(int dp) {
        // Uses the system display metrics rather than a context's.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
