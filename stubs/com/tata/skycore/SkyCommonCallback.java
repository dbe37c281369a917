package com.tata.skycore;

/**
 * Stand-in for the SDK maker's core library (not served by any registry): a callback with one answer.
 */
public interface SkyCommonCallback {
    void callback(Object obj);
}
