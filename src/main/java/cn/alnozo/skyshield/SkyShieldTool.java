/*
 * Holds the SDK's shared state and drives host discovery. fetchHosts asks the URL sources and then
 * the bucket sources in turn until one answers, caches the answer in shared preferences and passes
 * it to checkHosts. checkHosts tests every listed host through domainRequestManager and lets
 * HostCheckCallback pick the first verified one, which may then get a local ProxyServer kept in
 * proxies. start() must run first, because the checks and the proxies' forwarding use the handler
 * and domainRequestManager it creates, and every preference helper needs application to be set.
 */
package cn.alnozo.skyshield;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.alnozo.skyshield.proxy.ProxyServer;

import com.tata.skycore.SkyCommonCallback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's state and work: its settings, the sources' host lists, the checks and the local
 * proxies. One instance, from getInstance(). A source is asked for a key at joinUrl(source, key), and answers the
 * hosts one a line.
 */
public class SkyShieldTool {
    private static final SkyShieldTool INSTANCE = new SkyShieldTool();

    /** The time, in ms, within which a host must verify. */
    public static int timeout = 200000;
    public static DomainRequestManager domainRequestManager;

    public Application application;
    /** The app id. */
    public String appId;
    /** Started. */
    public boolean started;
    /** The source tried next, counting the URL sources and then the bucket sources. */
    public int sourceIndex;
    /** URL sources, bucket sources, encrypt sources, hosts to replace at random, DNS-over-HTTPS URLs. */
    public final List<String> urlSources = new ArrayList<>();
    public final List<String> bucketSources = new ArrayList<>();
    public final List<String> encryptSources = new ArrayList<>();
    public final List<SkyUrlHostModel> randomHosts = new ArrayList<>();
    public final List<String> dnsUrls = new ArrayList<>();
    public Handler handler;
    /** The caller's check model. */
    public CheckModel checkModel;
    /** Each host's local proxy. */
    public final Map<String, ProxyServer> proxies = new ConcurrentHashMap<>();
    /** The host last handed out. */
    public String lastHost;

    /**
     * Fetches host lists directly, bypassing any system proxy, and gives up on a source after 5 s
     * to connect or 5 s between reads, so the next source is tried.
     */
    private final OkHttpClient sourceClient = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
    private final ExecutorService worker = Executors.newCachedThreadPool();

    public static SkyShieldTool getInstance() {
        return INSTANCE;
    }

    public static SharedPreferences preferences() {
        // Throws NullPointerException while application is still null.
        return getInstance().application.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /** The URL of name on host: ("https://a.com/", "rg") and ("https://a.com", "rg") give "https://a.com/rg". */
    public static String joinUrl(String host, String name) {
        return host.endsWith("/") ? host + name : host + "/" + name;
    }

    /** Starts the handler and the domain checker, once application and appId are set. */
    public void start() {
        // Calling again after success is a no-op, so the handler and the domain checker are
        // created only once.
        if (started || application == null || appId == null) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        domainRequestManager = new DomainRequestManager();
        started = true;
    }

    /** The caller's check model, else a GET of the host that a successful response verifies. */
    public CheckModel checkModelInUse() {
        // The default is built anew on each call: a GET with an empty path and no headers or
        // params, verified by any 2xx answer.
        return checkModel != null ? checkModel : new CheckModel(false, new CheckModel.VerifyCallback(new CheckModel.RequestModel("", null, null)));
    }

    /** Answers a Boolean: whether a network is connected. */
    public void checkNetwork(SkyCommonCallback callback) {
        NetworkInfo info = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        callback.callback(info != null && info.isConnected());
    }

    /** Checks the newline-separated hosts all at once; with proxy, the first verified gets a local proxy. */
    public void checkHosts(boolean proxy, String hosts, CheckModel checkModel, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        ArrayList<String> domains = new ArrayList<>();
        // Trimming also removes the carriage return of a CRLF line, and blank lines are dropped,
        // so " a.com", an empty line and "b.com " give [a.com, b.com].
        for (String host : hosts.split("\n")) {
            if (!host.trim().isEmpty()) {
                domains.add(host.trim());
            }
        }
        domainRequestManager.checkDomains(domains, checkModel, new HostCheckCallback(this, result, domains, log, proxy), log);
    }

    /** Checks saved hosts with the model in use. */
    public void checkHosts(String hosts, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        // Always sets proxy on, so the verified host also gets a local proxy.
        checkHosts(true, hosts, checkModelInUse(), result, log);
    }

    /** The saved host list, as SkyShield.getCachedHosts reads it. */
    public String cachedHosts() {
        return SkyShield.getCachedHosts();
    }

    /** Reloads: a fresh fetch from the first source, checked with checkModel when one is given. */
    public void reload(CheckModel checkModel, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        if (checkModel != null) {
            this.checkModel = checkModel;
        }
        // Restarts the source walk at the first source; fetchHosts then reads this value.
        sourceIndex = 0;
        fetchHosts("adnew", result, log);
    }

    /** Fetches the host list for key from source sourceIndex on, caches it under key plus the app id and checks it. */
    public void fetchHosts(String key, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        // Starts at sourceIndex, which fromSources moves past each source it asks. A second call
        // without reload therefore begins after the last source asked, and after a full failed
        // walk it answers the error at once.
        fromSources(key, sourceIndex, result, log, hosts -> {
            // Caches under key plus appId, so "adnew" with app id 7 is stored as "adnew7" before
            // the check starts.
            putString(key + appId, hosts);
            checkHosts(true, hosts, checkModelInUse(), result, log);
        });
    }

    /** Hands what the first answering source holds for key to the result callback. */
    public void fetchValue(String key, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        // Always starts at the first source, yet still moves sourceIndex, which later fetchHosts
        // calls read.
        fromSources(key, 0, result, log, found -> result.onResult(SkyShield.SKY_RESULT_OK, SkyShield.SKY_RESULT_Type_Host, found));
    }

    private void fromSources(String key, int index, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log, Consumer<String> found) {
        // Rebuilt on each step with URL sources first: with two URL sources and one bucket source,
        // index 2 is the bucket and index 3 ends with the error.
        List<String> sources = new ArrayList<>(urlSources);
        sources.addAll(bucketSources);
        if (index >= sources.size()) {
            result.onResult(SkyShield.SKY_RESULT_ERROR, SkyShield.SKY_RESULT_Type_Host, "No source answered for " + key);
            return;
        }
        sourceIndex = index + 1;
        String url = joinUrl(sources.get(index), key);
        // Runs off the caller's thread; found and the error result are called on a worker thread,
        // not the main thread.
        worker.execute(() -> {
            try (Response response = sourceClient.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    // Reading the body can throw IOException, which sends the walk on to the next
                    // source just as a failed request does.
                    found.accept(response.body().string());
                    return;
                }
                log(log, url + " answered " + response.code());
            } catch (IOException | IllegalArgumentException e) {
                log(log, url + " failed: " + e.getMessage());
            }
            // Reached only after a failure, from inside the worker task, so each retry queues a
            // new task for the next index.
            fromSources(key, index + 1, result, log, found);
        });
    }

    static void log(SkyShieldLogcatCallBack log, String str) {
        if (log != null) {
            log.callbackLogsStr(2, str);
        }
    }

    /** An int setting; unset reads -1. */
    public Integer getInt(String key) {
        return preferences().getInt(key, -1);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /** Starts a local proxy for host on port (0: any free one) and keeps it. */
    public ProxyServer startProxy(int port, String host) {
        // Port 0 lets the system pick a free port, read back from server.port. put replaces any
        // earlier server for host without stopping it.
        try {
            ProxyServer server = new ProxyServer(port, host);
            proxies.put(host, server);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops and forgets every local proxy. */
    public void stopProxies() {
        for (ProxyServer server : proxies.values()) {
            server.stop();
        }
        proxies.clear();
    }
}
