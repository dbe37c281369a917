/*
 * Writes each restart result, its code and host or error, to the Android log at info level; type
 * is ignored.
 */
package cn.alnozo.skyshield;

import android.util.Log;

/**
 * The result of a restart's check, logged.
 */
class RestartResultLog implements SkyShieldResultCallBack {

    @Override
    public void onResult(int code, int type, String str) {
        Log.i("SkyShield", "restart: " + code + " " + str);
    }
}
