/*
 * Receives progress lines; SkyShieldTool.log always passes level 2 and skips a null callback.
 */
package cn.alnozo.skyshield;

/**
 * The steps of a host request, as log lines.
 */
public interface SkyShieldLogcatCallBack {
    void callbackLogsStr(int level, String str);
}
