package cn.alnozo.skyshield;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import cn.alnozo.skyshield.proxy.ProxyServer;

import com.google.gson.Gson;
import com.tata.skycore.SkyCommonCallback;
import com.tata.skycore.http.SkyHttpClient;
import com.tata.skycore.time.NTPTimeManager;
import com.tata.skycore.utils.SkyStringUtil;

import dun.dunsdk.Dunsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide entry point. initApplication must run before getInstance, or getInstance throws.
 */
public class SkyShield {


    private static final boolean isProxyLocal = true;


    //通知===========================
    public static final int SKY_RESULT_OK = 0;// 获取成功
    public static final int SKY_RESULT_NON = 1;// 网络错误
    public static final int SKY_RESULT_ERROR = 2;// 网络错误

    //通知返回数据返回类型=========================
    public static final int SKY_RESULT_Type_Host = 0;// 通知返回数据类型为Host
    public static final int SKY_RESULT_Type_VPS = 1;// 通知返回数据类型为VPS

    /**
     * Assigned once, under the class lock in initApplication.
     */
    private static SkyShield manager;
    private int countActivity=0;
    private boolean isBackground = false;
    public boolean firstEnterAPP = true;

    /**
     * Difference in milliseconds between NTP time and the device clock. For example, NTP 1000500
     * and local 1000000 give 500.
     */
    private Long calculateTime = 0L;

    /**
     * SkyShield_restart re-arms message 0 on this main-looper handler with a 10 s delay.
     */
    private Handler mDeleyReleaseHandler = new SkyShield$8(Looper.getMainLooper());

    /**
     * Newline-separated host list stored under "adnew" plus the app id. Returns "" when nothing is
     * stored.
     */
    public static String getCachedHosts(){
        return SkyShieldTool.d().getString("adnew"+SkyShieldTool.c().k, "");

    }

    /**
     * Throws SecurityException until initApplication has run. Before throwing, it still writes
     * SkyHttpClient.timeOutNum and clears s.
     */
    public static SkyShield getInstance() {
        SkyShield manager1 = manager;
        if (manager1 == null) {
            SkyHttpClient.timeOutNum = SkyShieldTool.t;
            SkyShieldTool.c().s = false;
            throw new SecurityException("=====SkyShieldManager.Init first======");
        }
        return manager1;
    }

    public static String getVersion() {
        return "2.0.0";
    }


    /**
     * 初始化调度服务足参数
     */
    public static void initApplication(Application app, String appid) {
        // Double-checked creation. The NTP fetch below runs only when this outer check saw no
        // instance.
        if (manager == null) {
            synchronized (SkyShield.class){
                if (manager == null) {
                    manager = new SkyShield();
                    manager.setReStarCalled(false);
                    // g and k must be set before a() and initBackgroundCallBack, which read them.
                    SkyShieldTool.c().g=app;
                    SkyShieldTool.c().k=appid;
                    SkyShieldTool.c().a();
                    manager.firstEnterAPP = true;
                    manager.initBackgroundCallBack();

                }
            }


            NTPTimeManager instance = NTPTimeManager.getInstance(SkyShieldTool.c().g);
            instance.getNetworkTime(new NTPTimeManager.NTPTimeCallback() {
                public final void onComplete(int i, Long l, double d, String str) {
                    // Code 0 means the NTP query succeeded. The offset is kept in memory and also
                    // persisted through StorageHelper.a.
                    if (i == 0) {
                        long currentTimeMillis = System.currentTimeMillis();
                        SkyShield.manager.calculateTime = l - currentTimeMillis;
                        StorageHelper.a(SkyShieldTool.c().g, SkyShield.manager.calculateTime);
                    }
                }
            });
        }

    }

    /**
     * Both started and resumed increment the count, and both paused and stopped decrement it, so
     * one visible activity counts 2. Going to background runs 2→1→0 and sets isBackground. Coming
     * back runs 0→1 on onActivityStarted, which triggers a single restart. firstEnterAPP is
     * cleared on the first background, so no restart happens before the app has been backgrounded
     * once.
     */
    private void initBackgroundCallBack() {
        Application application =  SkyShieldTool.c().g;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
                countActivity--;
                if (countActivity ==0){

                    if (isBackground==false){

                        isBackground=true;
                        firstEnterAPP = false;

                    }
                }
            }

            public void onActivityResumed(Activity activity) {
                countActivity++;
                if (countActivity ==1){
                    if (isBackground){

                        if (firstEnterAPP) return;
                        isBackground=false;
                        SkyShield.getInstance().SkyShield_restart();
                    }
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }


            public void onActivityStarted(Activity activity) {
                countActivity++;
                if (countActivity ==1){
                    if (isBackground){
                        if (firstEnterAPP) return;

                        isBackground=false;
                        SkyShield.getInstance().SkyShield_restart();
                    }
                }
            }

            public void onActivityStopped(Activity activity) {
                countActivity--;
                if (countActivity ==0){

                    if (isBackground==false){

                        isBackground=true;
                        firstEnterAPP = false;

                    }
                }
            }
        });
    }


    /**
     * Once true, SkyShield_stop does nothing. Only initApplication resets it.
     */
    private boolean reStarCalled;

    private boolean isReStarCalled() {
        return reStarCalled;
    }

    final void setReStarCalled(boolean z) {
        reStarCalled = z;
    }


    /**
     * 强制重载注册域名（避免因网络切换丢失配置）
     */
    public void SkyShield_reload(CheckModel checkModel, SkyShieldResultCallBack resultCallBack, SkyShieldLogcatCallBack skyShieldLogcatCallBack) {
        SkyShieldTool.c().a(checkModel, resultCallBack, skyShieldLogcatCallBack);
    }

    /**
     * Re-arms the delayed handler message, then rebuilds the proxy for the last-used host and
     * re-verifies it.
     */
    public void SkyShield_restart() {
        setReStarCalled(true);
        if (mDeleyReleaseHandler!=null){
            mDeleyReleaseHandler.removeMessages(0);
            mDeleyReleaseHandler.sendEmptyMessageDelayed(0,10 * 1000);
        }


        SkyShieldTool cn = SkyShieldTool.c();
        if (cn.c != null) {
            Context mcontext=SkyShieldTool.c().g;
            String appid = cn.k;
            String key = "HostUrl_last" + appid;
            SharedPreferences sharedPreferences = mcontext.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE);

            String host = sharedPreferences.getString(key, "");

            // With no usable last host (empty or a single character), the config is reloaded from
            // e() and SkyShieldTool$16 is scheduled 5 minutes later, in place of any still pending.
            if (host == null || host.length() <= 1) {
                if (SkyShieldTool.c().e() != null && SkyShieldTool.c().e().length() > 1) {
                    SkyShieldTool.c().a(SkyShieldTool.c().e(), new SkyShieldTool$6(cn), new SkyShieldTool$7());
                    if (cn.q == null)
                        cn.q = new Handler(Looper.getMainLooper());
                    cn.q.removeCallbacksAndMessages(cn);
                    HandlerCompat.postDelayed(cn.q, new SkyShieldTool$16(cn), cn, 300000);//5分钟后执行
                }
                return;
            }


            // The previously stored "webapi" value is reused, clamped to at least 0.
            Integer lastWebapi=cn.a("webapi");
            if (cn.h != null) {
                // The existing server for this host is stopped and removed first, so h holds at
                // most one server per host.
                ProxyServer server = (ProxyServer) cn.h.get(host);
                if (server!=null){
                    server.c();
                    cn.h.remove(host);
                    ProxyServer ls = cn.a(Math.max(lastWebapi, 0), host);
                    cn.a("webapi", ls.c);
                }else {
                    ProxyServer ls = cn.a(Math.max(lastWebapi, 0), host);
                    cn.a("webapi", ls.c);
                }
            } else {
                ProxyServer ls = cn.a(Math.max(lastWebapi, 0), host);
                cn.a("webapi", ls.c);
            }
            // When the stored value was 0, "webapi" is overwritten again from the server now in h.
            if (lastWebapi == 0) {
                ProxyServer httpDnsServer=  (ProxyServer) cn.h.get(host);
                if (httpDnsServer!=null){
                    cn.a("webapi", httpDnsServer.c);
                }
            }
            // Checks the new server's address as a one-element domain list.
            ProxyServer httpDnsServer=   (ProxyServer) cn.h.get(host);
            if (httpDnsServer!=null){
                ArrayList<String> list=new ArrayList<>();
                list.add(httpDnsServer.a());
                CheckModel checkModel = cn.b();
                SkyShieldResultCallBack resultCallBack=new SkyShieldTool$4();
                SkyShieldLogcatCallBack skyShieldLogcatCallBack=new SkyShieldTool$5();
                SkyShieldTool.u.checkDomains(list, checkModel, new SkyShieldTool$15(cn, resultCallBack, list, skyShieldLogcatCallBack,false), skyShieldLogcatCallBack);
            }

        }
    }

    /**
     * 发送自定义的需要解密网络数据信息
     */
    public void SkyShield_setInfoJSON(String info){
        // Any exception is swallowed, so a failed send gives no signal to the caller.
        try{
            HashMap params = new HashMap<>();
            params.put("jsonStr",info);
            params.put("appId",SkyShieldTool.c().k);
            params.put("version",Dunsdk.version());
            params.put("plat",Dunsdk.platform());
            Dunsdk.setInfoJSON(new Gson().toJson(params));
        }catch (Exception e){
        }
    }


    /**
     * 停止代理服务
     */

    public void SkyShield_stop() {
        if (!SkyShield.getInstance().isReStarCalled()) {
            Dunsdk.stop();
            SkyShieldTool.c().h();
        }
    }


    /**
     * NMLicence的key
     */
    public String getNMKey(String licence) {
        return SkyStringUtil.getNMLicence(licence);
    }


    public String getShorbirdBaseUrl() {
        SkyShieldTool cn = SkyShieldTool.c();
        Context mcontext = SkyShieldTool.c().g;
        String key = "HostUrl_last" + cn.k;
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE);
        String host = sharedPreferences.getString(key, "");
        // 没有上次使用的域名时，取缓存域名列表中的第一个
        if (TextUtils.isEmpty(host)) {
            String cachedHosts = getCachedHosts();
            // "".split("\n") yields [""], so the list is never empty. With no cache, host stays
            // empty and the method returns "".
            ArrayList<String> hosts = new ArrayList<>(Arrays.asList(cachedHosts.split("\n")));
            if (!hosts.isEmpty()) {
                host = hosts.get(0);
            }
        }
        return !TextUtils.isEmpty(host) ? SkyShieldTool.a(host, "rg") : "";
    }



    public String getShorbirdDownloadUrl() {
        SkyShieldTool cn = SkyShieldTool.c();
        Context mcontext = SkyShieldTool.c().g;
        String key = "HostUrl_last" + cn.k;
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE);
        String host = sharedPreferences.getString(key, "");
        // 没有上次使用的域名时，取缓存域名列表中的第一个
        if (TextUtils.isEmpty(host)) {
            String cachedHosts = getCachedHosts();
            ArrayList<String> hosts = new ArrayList<>(Arrays.asList(cachedHosts.split("\n")));
            if (!hosts.isEmpty()) {
                host = hosts.get(0);
            }
        }
        return !TextUtils.isEmpty(host) ? SkyShieldTool.a(host, "cdn") : "";
    }


    public void getSkyShieldHost(SkyShieldResultCallBack resultCallBack, CheckModel checkModel, SkyShieldLogcatCallBack skyShieldLogcatCallBack) {
        // Both callbacks are re-posted onto handler q, so q must be non-null. The timeout passed
        // on is 200000.
        getSkyShieldHost(new SkyShieldResultCallBack() {
            public final void onResult(int i, int i2, String str) {
                SkyShieldTool.c().q.post(new Runnable() {
                    public void run() {
                        resultCallBack.onResult(i, i2, str);
                    }
                });
            }
        }, checkModel, 200000, new SkyShieldLogcatCallBack() {
            public final void callbackLogsStr(int i, String str) {
                SkyShieldTool.c().q.post(new Runnable() {
                    public void run() {
                        if (skyShieldLogcatCallBack != null) {
                            skyShieldLogcatCallBack.callbackLogsStr(i, str);
                        }
                    }
                });
            }
        });
    }

    /**
     * 开启代理服务
     *
     * @param resultCallBack         通知回调
     * @param checkModel             验证策略实现类
     * @param skyShieldLogcatCallBack 日志回调
     */
    public void getSkyShieldHost(SkyShieldResultCallBack resultCallBack, CheckModel checkModel, int i, SkyShieldLogcatCallBack skyShieldLogcatCallBack) {
        getSkyShieldHost(false, resultCallBack, checkModel, i, skyShieldLogcatCallBack);
    }

    /**
     * 开启代理服务
     *
     * @param resultCallBack  通知回调
     * @param checkModel      验证策略实现类
     * @param logcatCallBack  日志回调
     */
    public void getSkyShieldHost(boolean onlyVps, SkyShieldResultCallBack resultCallBack, CheckModel checkModel, int i, SkyShieldLogcatCallBack logcatCallBack) {
        // The check model and timeout are stored statically before the network check begins.
        SkyShieldTool.c().e = checkModel;
        SkyShieldTool.t = i;
        SkyShieldTool.c().a( new SkyCommonCallback() {
            public void callback(Object obj) {
                // false means no network. The call is retried every 100 ms with the same
                // arguments.
                if (((Boolean) obj).booleanValue()) {
                    if (logcatCallBack != null) {
                        logcatCallBack.callbackLogsStr(2, "准备初始化域名配置");
                    }
                    String e = SkyShield.getCachedHosts();
                    // The cache is tried only if it contains one of these substrings. Otherwise a
                    // fresh fetch runs.
                    if (!TextUtils.isEmpty(e) && (e.contains("http") || e.contains("api") || e.contains("com") || e.contains("cn") || e.contains("www"))) {
                        if (logcatCallBack != null) {
                            logcatCallBack.callbackLogsStr(2, "缓存检测");
                        }
                        SkyShieldTool.c().a(true, e, checkModel, new SkyShieldResultCallBack() {
                            public void onResult(int i, int i2, String str) {
                                if (i == 0) {
                                    resultCallBack.onResult(i, i2, str);
                                    return;
                                }
                                if (logcatCallBack != null) {
                                    logcatCallBack.callbackLogsStr(2, "缓存无法连接，更新中");
                                }
                                // A cache that fails to connect is cleared before the refetch, so
                                // the next start does not retry it.
                                SkyShieldTool.b("adnew"+SkyShieldTool.c().k, "");

                                if (logcatCallBack != null) {
                                    logcatCallBack.callbackLogsStr(2, "开始更新缓存");
                                }
                                // a is reset to 0 before every d("adnew") fetch.
                                SkyShieldTool.c().a = 0;
                                SkyShieldTool.c().d("adnew", new SkyShieldResultCallBack() {
                                    public void onResult(int i, int i2, String str) {
                                        resultCallBack.onResult(i, i2, str);
                                    }
                                }, logcatCallBack);

                            }
                        }, logcatCallBack);
                        return;
                    }
                    if (logcatCallBack != null) {
                        logcatCallBack.callbackLogsStr(2, "更新");
                    }
                    SkyShieldTool.c().a = 0;
                    SkyShieldTool.c().d("adnew", new SkyShieldResultCallBack() {
                        public void onResult(int i, int i2, String str) {
                            resultCallBack.onResult(i, i2, str);
                        }
                    }, logcatCallBack);
                    return;
                }
                if (logcatCallBack != null) {
                    logcatCallBack.callbackLogsStr(2, "暂无网络,正在尝试重新连接");
                }
                SkyShieldTool.c().q.postDelayed(new Runnable() {
                    public void run() {
                        getSkyShieldHost(onlyVps, resultCallBack, checkModel, i, logcatCallBack);
                    }
                }, 100);
            }
        });
    }

    /**
     * 通过KEY获取调度的域名
     */
    public void getSkyShieldWithKey(String key, SkyShieldResultCallBack resultCallBack, SkyShieldLogcatCallBack logcatCallBack) {
        SkyShieldTool.c().c(key, new SkyShieldResultCallBack() {
            public final void onResult(int i, int i2, String str) {
                SkyShieldTool.c().q.post(new Runnable() {
                    public void run() {
                        resultCallBack.onResult(i, i2, str);
                    }
                });
            }
        }, new SkyShieldLogcatCallBack() {
            public final void callbackLogsStr(int i, String str) {
                SkyShieldTool.c().q.post(new Runnable() {
                    public void run() {
                        if (logcatCallBack != null) {
                            logcatCallBack.callbackLogsStr(i, str);
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取时间校验time+SkyShield.getTimeSynchronization()
     */
    public Long getTimeSynchronization() {
        // The saved offset is used only while the in-memory value is still 0. Callers add the
        // result to local time.
        long savedOffset = SkyShieldTool.c().g.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE).getLong("timeLocalCalculate", 0L);
        if (calculateTime == 0L && savedOffset != 0) {
            this.calculateTime = savedOffset;
        }
        return calculateTime;
    }

    /**
     * 设置URL来源列表
     */
    public void setUrlSources(List<String> list) {
        // A null list is ignored. A non-null list, even an empty one, replaces the current
        // contents.
        if (list != null) {
            SkyShieldTool.c().m.clear();
            SkyShieldTool.c().m.addAll(list);
        }
    }

    /**
     * 设置需要随机替代的域名
     */
    public void setUrlRandomSources(List<SkyUrlHostModel> list) {
        if (list != null) {
            SkyShieldTool.c().p.clear();
            SkyShieldTool.c().p.addAll(list);
        }
    }

    /**
     * 设置DNS服务的地址
     */
    public void setDNSList(List<String> list) {
        // DomainRequestManager reads this list only when it first builds its client, so later
        // changes do not reach an existing client.
        SkyShieldTool cn=SkyShieldTool.c();
        if (list != null) {
            cn.n.clear();
            cn.n.addAll(list);
        }
    }

    /**
     * 加密访问的参数
     */
    public void setUrlEncryptSources(List<String> list) {
        if (list != null) {
            SkyShieldTool.c().o.clear();
            SkyShieldTool.c().o.addAll(list);
        }
    }

    /**
     * 设置默认的桶链接
     */
    public void setBucketSources(List<String> list) {
        if (list != null) {
            SkyShieldTool.c().l.clear();
            SkyShieldTool.c().l.addAll(list);
        }
    }


}
