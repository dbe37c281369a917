/*
 * Stores the offset in the same MyAppPreferences file that SkyShieldTool.preferences reads; offset
 * is unboxed, so a null throws.
 */
package cn.alnozo.skyshield;

import android.content.Context;

public class StorageHelper {

    /**
     * Saves the NTP time offset, in ms, as "timeLocalCalculate".
     */
    public static void saveTimeOffset(Context context, Long offset) {
        context.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE).edit()
                .putLong("timeLocalCalculate", offset).apply();
    }
}
