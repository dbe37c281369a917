package com.tata.skycore.http;

/**
 * Stand-in for the SDK maker's core library: the HTTP client's timeout in ms, as the SDK sets it.
 */
public class SkyHttpClient {
    public static int timeOutNum;
}
