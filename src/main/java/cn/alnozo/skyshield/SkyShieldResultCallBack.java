/*
 * SkyShieldTool can call it from its worker thread as well as from the main-looper handler.
 */
package cn.alnozo.skyshield;

/**
 * The result of a host request: code SKY_RESULT_*, type SKY_RESULT_Type_*, and the host or error.
 */
public interface SkyShieldResultCallBack {
    void onResult(int code, int type, String str);
}
