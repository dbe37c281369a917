package cn.alnozo.skyshield;

import android.util.Log;

/**
 * The result of the check of the saved hosts when a restart found no last host, logged.
 */
class SkyShieldTool$6 implements SkyShieldResultCallBack {
    private final SkyShieldTool tool;

    SkyShieldTool$6(SkyShieldTool tool) {
        this.tool = tool;
    }

    @Override
    public void onResult(int code, int type, String str) {
        Log.i("SkyShield", "reload of " + tool.k + ": " + code + " " + str);
    }
}
