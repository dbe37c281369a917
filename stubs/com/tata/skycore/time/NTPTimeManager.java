package com.tata.skycore.time;

import android.content.Context;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Stand-in for the SDK maker's core library: one SNTP query, on a thread of its own, to the
 * server of the setting "skycore.ntp" (host:port, default 127.0.0.1:123). onComplete gets code 0,
 * the server's time now in ms, the round-trip delay in ms and the server; or code 1, null, 0 and
 * the error.
 */
public class NTPTimeManager {
    private static NTPTimeManager instance;

    public interface NTPTimeCallback {
        void onComplete(int code, Long ntpMillis, double delayMillis, String message);
    }

    public static synchronized NTPTimeManager getInstance(Context context) {
        if (instance == null) {
            instance = new NTPTimeManager();
        }
        return instance;
    }

    public void getNetworkTime(NTPTimeCallback callback) {
        String[] server = System.getProperty("skycore.ntp", "127.0.0.1:123").split(":");
        new Thread(() -> {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(5000);
            try {
                TimeInfo info = client.getTime(InetAddress.getByName(server[0]), Integer.parseInt(server[1]));
                info.computeDetails();
                long offset = info.getOffset() == null ? 0 : info.getOffset();
                long delay = info.getDelay() == null ? 0 : info.getDelay();
                callback.onComplete(0, System.currentTimeMillis() + offset, delay, server[0]);
            } catch (Exception e) {
                callback.onComplete(1, null, 0, String.valueOf(e));
            } finally {
                client.close();
            }
        }, "ntp").start();
    }
}
