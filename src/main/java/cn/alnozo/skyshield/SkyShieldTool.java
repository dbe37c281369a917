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
 * proxies. One instance, from c(). A source is asked for a key at a(source, key), and answers the
 * hosts one a line.
 */
public class SkyShieldTool {
    private static final SkyShieldTool INSTANCE = new SkyShieldTool();

    /** The time, in ms, within which a host must verify. */
    public static int t = 200000;
    public static DomainRequestManager u;

    public Application g;
    /** The app id. */
    public String k;
    /** Started. */
    public boolean s;
    /** The source tried next, counting the URL sources and then the bucket sources. */
    public int a;
    /** URL sources, bucket sources, encrypt sources, hosts to replace at random, DNS-over-HTTPS URLs. */
    public final List<String> m = new ArrayList<>();
    public final List<String> l = new ArrayList<>();
    public final List<String> o = new ArrayList<>();
    public final List<SkyUrlHostModel> p = new ArrayList<>();
    public final List<Object> n = new ArrayList<>();
    public Handler q;
    /** The caller's check model. */
    public CheckModel e;
    /** Each host's local proxy. */
    public final Map<String, ProxyServer> h = new ConcurrentHashMap<>();
    /** The host last handed out. */
    public String c;

    private final OkHttpClient sourceClient = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
    private final ExecutorService worker = Executors.newCachedThreadPool();

    public static SkyShieldTool c() {
        return INSTANCE;
    }

    public static SharedPreferences d() {
        return c().g.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE);
    }

    public static void b(String key, String value) {
        d().edit().putString(key, value).apply();
    }

    /** The URL of name on host: ("https://a.com/", "rg") and ("https://a.com", "rg") give "https://a.com/rg". */
    public static String a(String host, String name) {
        return host.endsWith("/") ? host + name : host + "/" + name;
    }

    /** Starts the handler and the domain checker, once g and k are set. */
    public void a() {
        if (s || g == null || k == null) {
            return;
        }
        q = new Handler(Looper.getMainLooper());
        u = new DomainRequestManager();
        s = true;
    }

    /** The caller's check model, else a GET of the host that a successful response verifies. */
    public CheckModel b() {
        return e != null ? e : new CheckModel(false, new CheckModel.VerifyCallback(new CheckModel.RequestModel("", null, null)));
    }

    /** Answers a Boolean: whether a network is connected. */
    public void a(SkyCommonCallback callback) {
        NetworkInfo info = ((ConnectivityManager) g.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        callback.callback(info != null && info.isConnected());
    }

    /** Checks the newline-separated hosts all at once; with proxy, the first verified gets a local proxy. */
    public void a(boolean proxy, String hosts, CheckModel checkModel, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        ArrayList<String> domains = new ArrayList<>();
        for (String host : hosts.split("\n")) {
            if (!host.trim().isEmpty()) {
                domains.add(host.trim());
            }
        }
        u.checkDomains(domains, checkModel, new SkyShieldTool$15(this, result, domains, log, proxy), log);
    }

    /** Checks saved hosts with the model in use. */
    public void a(String hosts, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        a(true, hosts, b(), result, log);
    }

    /** The saved host list. */
    public String e() {
        return d().getString("adnew" + k, "");
    }

    /** Reloads: a fresh fetch from the first source, checked with checkModel when one is given. */
    public void a(CheckModel checkModel, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        if (checkModel != null) {
            e = checkModel;
        }
        a = 0;
        d("adnew", result, log);
    }

    /** Fetches the host list for key from source a on, caches it under key plus the app id and checks it. */
    public void d(String key, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        fromSources(key, a, result, log, hosts -> {
            b(key + k, hosts);
            a(true, hosts, b(), result, log);
        });
    }

    /** Hands what the first answering source holds for key to the result callback. */
    public void c(String key, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log) {
        fromSources(key, 0, result, log, found -> result.onResult(SkyShield.SKY_RESULT_OK, SkyShield.SKY_RESULT_Type_Host, found));
    }

    private void fromSources(String key, int index, SkyShieldResultCallBack result, SkyShieldLogcatCallBack log, Consumer<String> found) {
        List<String> sources = new ArrayList<>(m);
        sources.addAll(l);
        if (index >= sources.size()) {
            result.onResult(SkyShield.SKY_RESULT_ERROR, SkyShield.SKY_RESULT_Type_Host, "No source answered for " + key);
            return;
        }
        a = index + 1;
        String url = a(sources.get(index), key);
        worker.execute(() -> {
            try (Response response = sourceClient.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    found.accept(response.body().string());
                    return;
                }
                log(log, url + " answered " + response.code());
            } catch (IOException | IllegalArgumentException e) {
                log(log, url + " failed: " + e.getMessage());
            }
            fromSources(key, index + 1, result, log, found);
        });
    }

    static void log(SkyShieldLogcatCallBack log, String str) {
        if (log != null) {
            log.callbackLogsStr(2, str);
        }
    }

    /** An int setting; unset reads -1. */
    public Integer a(String key) {
        return d().getInt(key, -1);
    }

    public void a(String key, int value) {
        d().edit().putInt(key, value).apply();
    }

    /** Starts a local proxy for host on port (0: any free one) and keeps it. */
    public ProxyServer a(int port, String host) {
        try {
            ProxyServer server = new ProxyServer(port, host);
            h.put(host, server);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops and forgets every local proxy. */
    public void h() {
        for (ProxyServer server : h.values()) {
            server.c();
        }
        h.clear();
    }
}
