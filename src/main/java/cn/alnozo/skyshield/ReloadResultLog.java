/*
 * Writes each reload result to the Android log at info level under the SkyShield tag, with the
 * tool's app id, the code and the host or error.
 */
package cn.alnozo.skyshield;

import android.util.Log;

/**
 * The result of the check of the saved hosts when a restart found no last host, logged.
 */
class ReloadResultLog implements SkyShieldResultCallBack {
    private final SkyShieldTool tool;

    ReloadResultLog(SkyShieldTool tool) {
        this.tool = tool;
    }

    @Override
    public void onResult(int code, int type, String str) {
        Log.i("SkyShield", "reload of " + tool.appId + ": " + code + " " + str);
    }
}
