/*
 * Tests SkyShield under Robolectric against local MockWebServers and an SNTP responder that runs
 * 60000 ms ahead. SkyShield and SkyShieldTool are process-wide singletons, so setUp clears the
 * static manager and the tool's state, and tearDown stops any proxies. Otherwise each test would
 * see the previous test's initialisation and open ports. Most tests call start(), which
 * initialises against a dead URL source and a bucket source serving the given hosts under "adnew".
 * They then read "code text" results from a queue (0 success, 2 error). Work on other threads is
 * awaited by polling loops, and delayed retries and timeouts are driven by idling the main looper.
 */
package cn.alnozo.skyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.alnozo.skyshield.proxy.ProxyServer;

import dun.dunsdk.Dunsdk;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SkyShieldTest {
    private static final String DEAD = "http://127.0.0.1:1";
    /**
     * true selects a POST to /check with header X-Check and form body app=demo, as
     * getHostVerifiesFetchedHostsAndPutsProxyInFront checks.
     */
    private static final CheckModel POST_CHECK = new CheckModel(true, new CheckModel.VerifyCallback(
            new CheckModel.RequestModel("/check", Map.of("X-Check", "yes"), Map.of("app", "demo"))));
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final SkyShieldResultCallBack result = (code, type, str) -> results.add(code + " " + str);
    private final SkyShieldLogcatCallBack log = (level, str) -> logs.add(str);
    /**
     * The shared singleton; its public fields carry over between tests unless setUp resets them.
     */
    private final SkyShieldTool tool = SkyShieldTool.getInstance();
    private MockWebServer good;
    private SkyShield shield;

    @Before
    public void setUp() throws Exception {
        // Setting the private static "manager" to null through reflection returns SkyShield to its
        // uninitialised state, so getInstance throws again.
        Field manager = SkyShield.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        tool.started = false;
        tool.lastHost = null;
        tool.checkModel = null;
        // Each test gets a fresh responder 60000 ms ahead; timeFallsBackToSavedOffset overrides
        // the property with a dead address.
        System.setProperty("skycore.ntp", "127.0.0.1:" + LocalServers.sntp(60000));
        good = LocalServers.host(true);
    }

    @After
    public void tearDown() {
        // Closes the proxies' listening sockets so ports and threads do not carry into the next
        // test.
        tool.stopProxies();
    }

    /** Initialises with the source listing the hosts as the bucket after a dead URL source. */
    private MockWebServer start(String hosts) throws Exception {
        SkyShield.initApplication(RuntimeEnvironment.getApplication(), "app1");
        shield = SkyShield.getInstance();
        // key1 is served as well, for the getSkyShieldWithKey test.
        MockWebServer source = LocalServers.source(Map.of("adnew", hosts, "key1", "value1"));
        shield.setUrlSources(Collections.singletonList(DEAD));
        shield.setBucketSources(Collections.singletonList(source.url("/").toString()));
        shield.setDNSList(Collections.emptyList());
        return source;
    }

    /**
     * Returns "" when the key is absent, so emptiness checks work on a fresh store.
     */
    private static String pref(String key) {
        return SkyShieldTool.preferences().getString(key, "");
    }

    @Test
    public void initialiseStartsAndSavesTimeOffset() throws Exception {
        // getInstance before initApplication is expected to throw SecurityException.
        try {
            SkyShield.getInstance();
            fail();
        } catch (SecurityException expected) {
        }
        start("");
        assertTrue(tool.started);
        assertEquals("app1", tool.appId);
        assertEquals("2.0.0", SkyShield.getVersion());
        // Waits up to 100 × 20 ms = 2 s for the background sync to save a non-zero offset.
        for (int i = 0; i < 100 && SkyShieldTool.preferences().getLong("timeLocalCalculate", 0) == 0; i++) {
            Thread.sleep(20);
        }
        // Allows 1000 ms for the exchange's round trip.
        assertEquals(60000, SkyShieldTool.preferences().getLong("timeLocalCalculate", 0), 1000);
        assertEquals(60000, shield.getTimeSynchronization(), 1000);
    }

    @Test
    public void timeFallsBackToSavedOffset() throws Exception {
        System.setProperty("skycore.ntp", DEAD.substring(7));
        start("");
        // With no live offset, the saved one is expected back exactly, 1234 ms.
        StorageHelper.saveTimeOffset(RuntimeEnvironment.getApplication(), 1234L);
        assertEquals(1234L, (long) shield.getTimeSynchronization());
    }

    @Test
    public void getHostVerifiesFetchedHostsAndPutsProxyInFront() throws Exception {
        MockWebServer refusing = LocalServers.host(false);
        String hosts = refusing.url("/") + "\n" + DEAD + "\n" + good.url("/");
        start(hosts);
        shield.getSkyShieldHost(result, POST_CHECK, log);
        String proxy = LocalServers.next(results);
        assertTrue(proxy, proxy.startsWith("0 http://127.0.0.1:"));
        // The fetched list is cached verbatim, newlines included.
        assertEquals(hosts, SkyShield.getCachedHosts());
        assertEquals(good.url("/").toString(), pref("HostUrl_last" + "app1"));
        // Proxies are keyed by the verified host's URL, and the result carries that proxy's
        // address.
        assertEquals(proxy, "0 " + tool.proxies.get(good.url("/").toString()).address());
        assertEquals(proxy, "0 http://127.0.0.1:" + tool.getInt("webapi"));
        // The good host's recorded request shows the check model's method, path and form body.
        RecordedRequest check = good.takeRequest();
        assertEquals("POST /check HTTP/1.1", check.getRequestLine());
        assertEquals("app=demo", check.getBody().readUtf8());
        assertTrue(logs.contains("准备初始化域名配置"));
    }

    @Test
    public void hostErrorsWhenListEmptySourcesFailOrNothingVerifies() throws Exception {
        // An empty list from the source is reported as its own error.
        start("");
        shield.getSkyShieldHost(result, POST_CHECK, log);
        assertEquals("2 Domain list is empty", LocalServers.next(results));
        // With the bucket cleared and the URL source dead, no source answers the "adnew" key.
        shield.setBucketSources(Collections.emptyList());
        shield.getSkyShieldHost(result, POST_CHECK, log);
        assertEquals("2 No source answered for adnew", LocalServers.next(results));
        shield.setUrlSources(Collections.singletonList(LocalServers.source(Map.of("adnew", DEAD)).url("/").toString()));
        // The overload's 1000 is the limit in ms for verification. The only listed host is dead.
        shield.getSkyShieldHost(result, POST_CHECK, 1000, log);
        // Polls up to 5 s for the "checkDomains---" log line, which shows that checking began.
        // Advancing the looper 1000 ms then lets the timeout fire and report.
        for (int i = 0; i < 250 && logs.stream().noneMatch(line -> line.startsWith("checkDomains---")); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2 No host verified within 1000 ms", LocalServers.next(results));
    }

    @Test
    public void cachedHostsAreTriedFirstAndRefetchedWhenDead() throws Exception {
        MockWebServer source = start(good.url("/").toString());
        // Plants a dead cached list for this app, so the cache is tried before the source.
        SkyShieldTool.putString("adnew" + "app1", DEAD);
        shield.getSkyShieldHost(result, POST_CHECK, 1000, log);
        Thread.sleep(300);
        // 300 ms in, the source has not been asked: the cache is tried first.
        assertEquals(0, source.getRequestCount());
        // After the 1000 ms timeout elapses, the list is fetched again, and the dead cached list
        // is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(LocalServers.next(results).startsWith("0 "));
        assertEquals(good.url("/").toString(), SkyShield.getCachedHosts());
        assertTrue(logs.contains("缓存无法连接，更新中"));
    }

    @Test
    public void waitsForNetworkThenRetries() throws Exception {
        start(good.url("/").toString());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network: getSkyShieldHost is expected to log one line and wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shield.getSkyShieldHost(result, POST_CHECK, log);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("暂无网络,正在尝试重新连接"), logs);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network restored, a retry is expected within 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(LocalServers.next(results).startsWith("0 "));
    }

    @Test
    public void checkDomainsFirstVerifiedWinsAndJoinsPaths() throws Exception {
        start("");
        // This host delays its headers 300 ms, so the other host answers first.
        MockWebServer slow = LocalServers.serve(request -> new MockResponse().setBody("ok").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        // false gives a GET; the relative "check" and the null header and param maps still produce
        // "GET /check".
        CheckModel get = new CheckModel(false, new CheckModel.VerifyCallback(new CheckModel.RequestModel("check", null, null)));
        MockWebServer fast = LocalServers.serve(request -> new MockResponse().setBody("ok"));
        ArrayList<String> domains = new ArrayList<>(Arrays.asList(slow.url("/").toString(), "http://127.0.0.1:" + fast.getPort()));
        // checkDomains gets a null model below, and the GET that is expected shows that
        // tool.checkModel supplies it.
        tool.checkModel = get;
        SkyShieldTool.domainRequestManager.checkDomains(domains, null, new HostCheckCallback(tool, result, domains, log, false), log);
        // The fast host at index 1 wins even though it is listed second.
        assertEquals("0 " + domains.get(1), LocalServers.next(results));
        assertEquals("GET /check HTTP/1.1", fast.takeRequest().getRequestLine());
        assertEquals("GET /check HTTP/1.1", slow.takeRequest().getRequestLine());
        Thread.sleep(500);
        // The slow host answers later but adds no second result: only the first verified host
        // reports.
        assertEquals(null, results.poll());
        assertEquals("http://a.com/rg", SkyShieldTool.joinUrl("http://a.com/", "rg"));
    }

    @Test
    public void checkDomainsResolvesThroughDnsOverHttps() throws Exception {
        start("");
        List<String> asked = new CopyOnWriteArrayList<>();
        MockWebServer doh = LocalServers.serve(request -> {
            // DNS-over-HTTPS GET carries the query base64url-encoded in the "dns" parameter.
            byte[] query = Base64.getUrlDecoder().decode(request.getRequestUrl().queryParameter("dns"));
            asked.add(request.getPath());
            // The question, answered for A with 127.0.0.1 and for anything else with nothing.
            boolean typeA = query[query.length - 3] == 1;
            byte[] answer = Arrays.copyOf(query, query.length + (typeA ? 16 : 0));
            answer[2] = (byte) 0x81;
            answer[3] = (byte) 0x80;
            answer[7] = (byte) (typeA ? 1 : 0);
            if (typeA) {
                System.arraycopy(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1}, 0, answer, query.length, 16);
            }
            // application/dns-message is the media type that DNS-over-HTTPS answers use.
            return new MockResponse().setHeader("Content-Type", "application/dns-message").setBody(new Buffer().write(answer));
        });
        shield.setDNSList(Collections.singletonList(doh.url("/dns-query").toString()));
        // The name can only resolve through the DoH responder, and it carries the good host's
        // port.
        ArrayList<String> domains = new ArrayList<>(Collections.singletonList("http://shield.example.com:" + good.getPort()));
        SkyShieldTool.domainRequestManager.checkDomains(domains, POST_CHECK, new HostCheckCallback(tool, result, domains, log, false), log);
        assertEquals("0 " + domains.get(0), LocalServers.next(results));
        // A recorded query proves resolution went through the configured DoH server.
        assertTrue(asked.size() > 0);
    }

    @Test
    public void withKeyGivesWhatTheFirstAnsweringSourceHolds() throws Exception {
        start("");
        // A null URL source list is accepted; the bucket source answers instead.
        shield.setUrlSources(null);
        shield.getSkyShieldWithKey("key1", result, log);
        assertEquals("0 value1", LocalServers.next(results));
        shield.getSkyShieldWithKey("key2", result, log);
        // A key that no source holds reports error 2 naming the key.
        assertEquals("2 No source answered for key2", LocalServers.next(results));
    }

    @Test
    public void reloadFetchesAfreshDespiteCache() throws Exception {
        MockWebServer source = start(good.url("/").toString());
        SkyShieldTool.putString("adnew" + "app1", DEAD);
        shield.SkyShield_reload(POST_CHECK, result, log);
        assertTrue(LocalServers.next(results).startsWith("0 "));
        // Reload ignores the dead cache and asks the source exactly once.
        assertEquals(1, source.getRequestCount());
        assertEquals(good.url("/").toString(), SkyShield.getCachedHosts());
    }

    @Test
    public void restartRebuildsProxyOnItsPortAndVerifiesThroughIt() throws Exception {
        start(good.url("/").toString());
        shield.getSkyShieldHost(result, POST_CHECK, log);
        LocalServers.next(results);
        String host = good.url("/").toString();
        ProxyServer before = tool.proxies.get(host);
        // Pausing and stopping the activity and then starting it again is expected to trigger a
        // restart.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        activity.start();
        ProxyServer after = tool.proxies.get(host);
        // The restart builds a new ProxyServer but keeps the old port.
        assertNotSame(before, after);
        assertEquals(before.port, after.port);
        // Waits up to 1 s for the restart's verification request, the good host's second.
        for (int i = 0; i < 50 && good.getRequestCount() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, good.getRequestCount());
        shield.SkyShield_stop();
        // After this restart, stop is expected to leave one proxy in the map.
        assertEquals(1, tool.proxies.size());
    }

    @Test
    public void restartWithoutLastHostChecksSavedHosts() throws Exception {
        start("");
        // lastHost is set but no "HostUrl_last" preference exists, so the restart checks the saved
        // hosts and records the one that verifies.
        tool.lastHost = "handed out";
        tool.checkModel = POST_CHECK;
        SkyShieldTool.putString("adnew" + "app1", good.url("/").toString());
        shield.SkyShield_restart();
        for (int i = 0; i < 50 && pref("HostUrl_last" + "app1").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(good.url("/").toString(), pref("HostUrl_last" + "app1"));
    }

    @Test
    public void stopEndsEngineAndProxies() throws Exception {
        start(good.url("/").toString());
        shield.getSkyShieldHost(result, POST_CHECK, log);
        String proxy = LocalServers.next(results).substring(2);
        // Cleared first so the assertion shows that stop set it.
        Dunsdk.stopped = false;
        shield.SkyShield_stop();
        assertTrue(Dunsdk.stopped);
        assertTrue(tool.proxies.isEmpty());
        try {
            // The port is parsed after the last colon; the connect must fail because stop closed
            // the listener.
            new java.net.Socket("127.0.0.1", Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1))).close();
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void infoJsonCarriesAppVersionAndPlatform() throws Exception {
        start("");
        shield.SkyShield_setInfoJSON("{\"a\":1}");
        // The given JSON travels as an escaped string beside appId, plat "android" and version.
        assertEquals("{\"appId\":\"app1\",\"jsonStr\":\"{\\\"a\\\":1}\",\"plat\":\"android\",\"version\":\"stand-in\"}", Dunsdk.infoJSON);
    }

    @Test
    public void nmKeyIsTheLicencesKey() throws Exception {
        start("");
        assertEquals(com.tata.skycore.utils.SkyStringUtil.getNMLicence("L"), shield.getNMKey("L"));
    }

    @Test
    public void shorebirdUrlsUseLastHostElseFirstCached() throws Exception {
        start("");
        // With no cached list and no last host, the URL is empty.
        assertEquals("", shield.getShorbirdBaseUrl());
        SkyShieldTool.putString("adnew" + "app1", "http://c1.com\nhttp://c2.com");
        // Falls back to the first cached host and appends "/rg".
        assertEquals("http://c1.com/rg", shield.getShorbirdBaseUrl());
        SkyShieldTool.putString("HostUrl_last" + "app1", "http://last.com/");
        // The last host wins over the cache, and "/cdn" is joined without a doubled slash.
        assertEquals("http://last.com/cdn", shield.getShorbirdDownloadUrl());
    }
}
