/*
 * Runs one end-to-end Robolectric pass through SkyShield's public calls against local servers and
 * prints what each call gives. The pass starts a verifying host and a refusing host, a source that
 * serves the host list under "adnew", and an SNTP responder. It then initialises SkyShield,
 * fetches a host, and uses the proxy it returns before moving on to key lookup, reload, restart
 * and stop. Every result callback adds "code text" to one queue, and each is taken from the queue
 * before the next call, so results cannot interleave. The order matters: initApplication must come
 * before getInstance, and the proxy only exists after a host has verified.
 */
package cn.alnozo.skyshield;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A host app's part, under Robolectric: two sources (the first fails) list three hosts, of which
 * one verifies (POST /check with a header), one refuses and one is down; an SNTP responder runs
 * a minute ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyShieldExample {
    /**
     * A thread-safe queue, so callbacks running on any thread can add results while the test
     * thread takes them.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        MockWebServer good = LocalServers.host(true);
        MockWebServer refusing = LocalServers.host(false);
        // The list is newline-separated: refusing host, then port 1 (the host that is down), then
        // the good host. Only the last one is expected to pass verification.
        String hosts = refusing.url("/") + "\nhttp://127.0.0.1:1\n" + good.url("/");
        MockWebServer source = LocalServers.source(Map.of("adnew", hosts, "notice", "Hello from the source"));
        // Points time synchronisation at the local responder, which is built to run 60000 ms
        // ahead. The offset printed later should come out near 60000.
        System.setProperty("skycore.ntp", "127.0.0.1:" + LocalServers.sntp(60000));

        SkyShield.initApplication(RuntimeEnvironment.getApplication(), "demo-app");
        SkyShield shield = SkyShield.getInstance();
        // The URL source answers nothing, so the host list has to come from the bucket source.
        shield.setUrlSources(Collections.singletonList("http://127.0.0.1:1/"));
        shield.setBucketSources(Collections.singletonList(source.url("/").toString()));
        shield.setDNSList(Collections.emptyList());
        // With true, the check goes out as a POST to /check carrying the X-Check header and the
        // form body app=demo.
        CheckModel model = new CheckModel(true, new CheckModel.VerifyCallback(
                new CheckModel.RequestModel("/check", Map.of("X-Check", "yes"), Map.of("app", "demo"))));

        shield.getSkyShieldHost((code, type, str) -> results.add(code + " " + str), model,
                (level, str) -> System.out.println("  log: " + str));
        // substring(2) drops the leading "0 " (code 0 means success), which leaves the proxy's
        // address. The call assumes a one-digit code.
        String proxy = LocalServers.next(results).substring(2);
        // The preference "HostUrl_last" + app id holds the host that passed verification, which is
        // the one the proxy forwards to.
        System.out.println("Proxy " + proxy + " in front of " + SkyShieldTool.preferences().getString("HostUrl_last" + "demo-app", ""));
        System.out.println("Through the proxy: " + through(proxy));
        System.out.println("Cached hosts:\n" + SkyShield.getCachedHosts());
        shield.getSkyShieldWithKey("notice", (code, type, str) -> results.add(code + " " + str), null);
        System.out.println("Key notice: " + LocalServers.next(results));
        // Reload fetches the list from the sources again, even when a cached list exists.
        shield.SkyShield_reload(model, (code, type, str) -> results.add(code + " " + str), null);
        System.out.println("Reload: " + LocalServers.next(results));
        System.out.println("Base URL " + shield.getShorbirdBaseUrl() + ", download URL " + shield.getShorbirdDownloadUrl());
        System.out.println("NM key of \"licence\": " + shield.getNMKey("licence"));
        shield.SkyShield_setInfoJSON("{\"user\":1}");
        System.out.println("Info JSON sent: " + dun.dunsdk.Dunsdk.infoJSON);
        // Gives the background SNTP exchange time to finish before the offset is read.
        Thread.sleep(500);
        System.out.println("Time offset: " + shield.getTimeSynchronization() + " ms");
        // Sends Android Log output to the console so the restart's logging shows.
        ShadowLog.stream = System.out;
        shield.SkyShield_restart();
        Thread.sleep(500);
        // Runs the tasks that the restart posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // After the restart the proxy is rebuilt; "webapi" holds its port, and the first proxy in
        // the map is the one used.
        System.out.println("After restart, through port " + SkyShieldTool.getInstance().getInt("webapi") + ": " + through(SkyShieldTool.getInstance().proxies.values().iterator().next().address()));
        shield.SkyShield_stop();
        System.out.println("Stop after a restart leaves the proxies: " + SkyShieldTool.getInstance().proxies.size());
        System.out.println("Version " + SkyShield.getVersion());
    }

    /**
     * Sends the same verifying request as the check model, an empty-form POST to /check with
     * X-Check, and returns "status body". The try block closes the response.
     */
    private static String through(String proxy) throws java.io.IOException {
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(proxy + "/check")
                .header("X-Check", "yes").post(new FormBody.Builder().build()).build()).execute()) {
            return response.code() + " " + response.body().string();
        }
    }
}
