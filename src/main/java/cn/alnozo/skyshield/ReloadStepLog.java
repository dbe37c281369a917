/*
 * Sends each reload step to the Android log at debug level under the SkyShield tag; level is
 * ignored.
 */
package cn.alnozo.skyshield;

import android.util.Log;

/**
 * The steps of the check of the saved hosts when a restart found no last host, logged.
 */
class ReloadStepLog implements SkyShieldLogcatCallBack {

    @Override
    public void callbackLogsStr(int level, String str) {
        Log.d("SkyShield", "reload: " + str);
    }
}
