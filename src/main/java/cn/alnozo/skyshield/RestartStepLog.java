/*
 * Sends each restart step to the Android debug log under the SkyShield tag, ignoring level.
 */
package cn.alnozo.skyshield;

import android.util.Log;

/**
 * The steps of a restart's check, logged.
 */
class RestartStepLog implements SkyShieldLogcatCallBack {

    @Override
    public void callbackLogsStr(int level, String str) {
        Log.d("SkyShield", "restart: " + str);
    }
}
