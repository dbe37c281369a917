/*
 * Singleton entry point of the SDK that mostly forwards to SkyShieldTool. initApplication must run
 * first, because getInstance throws until it has run. It creates the instance, stores the
 * application and appId on the tool, starts the tool, queries an NTP offset, and registers
 * activity lifecycle callbacks. The lifecycle callbacks count visible activities; when the app
 * comes back from the background, SkyShield_restart starts a local proxy for the last host again
 * and checks it through DomainRequestManager. Host data is read from SharedPreferences: the
 * newline-separated cached list under "adnew"+appId and the last host under "HostUrl_last"+appId
 * in "MyAppPreferences". The setters replace the tool's lists, and the getSkyShieldHost overloads
 * check cached hosts, fetch new ones, or retry until a network is present.
 */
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

public class SkyShield {


    private static final boolean isProxyLocal = true;


    //通知===========================
    public static final int SKY_RESULT_OK = 0;// 获取成功
    /**
     * getSkyShieldHost compares results only with SKY_RESULT_OK; any other code from the
     * cached-host check leads to a fresh fetch.
     */
    public static final int SKY_RESULT_NON = 1;// 网络错误
    public static final int SKY_RESULT_ERROR = 2;// 网络错误

    //通知返回数据返回类型=========================
    public static final int SKY_RESULT_Type_Host = 0;// 通知返回数据类型为Host
    /**
     * Values for the second int passed to onResult, beside the result code.
     */
    public static final int SKY_RESULT_Type_VPS = 1;// 通知返回数据类型为VPS

    /**
     * Assigned once inside initApplication's synchronized block; getInstance and the NTP callback
     * read it.
     */
    private static SkyShield manager;
    /**
     * Started and resumed each add one, paused and stopped each subtract one. For a single
     * activity, start, resume, pause and stop give 1, 2, 1, 0, so the app counts as in the
     * background only at 0.
     */
    private int countActivity=0;
    /**
     * isBackground turns true when the count reaches 0, and firstEnterAPP is cleared at that same
     * moment; a return to the foreground triggers a restart only while firstEnterAPP is false.
     */
    private boolean isBackground = false;
    public boolean firstEnterAPP = true;

    /**
     * NTP time minus device time in milliseconds; 0 means unknown, and getTimeSynchronization then
     * falls back to the stored offset.
     */
    private Long calculateTime = 0L;

    /**
     * SkyShield_restart removes and re-sends message 0 with a 10-second delay, so repeated
     * restarts keep pushing that message further back.
     */
    private Handler mDeleyReleaseHandler = new ReleaseHandler(Looper.getMainLooper());

    /**
     * Newline-separated host list stored under "adnew"+appId; it is empty when nothing has been
     * stored.
     */
    public static String getCachedHosts(){
        return SkyShieldTool.preferences().getString("adnew"+SkyShieldTool.getInstance().appId, "");

    }

    /**
     * Throws SecurityException until initApplication has run. Before throwing, it still writes
     * SkyHttpClient.timeOutNum and clears started.
     */
    public static SkyShield getInstance() {
        SkyShield manager1 = manager;
        if (manager1 == null) {
            SkyHttpClient.timeOutNum = SkyShieldTool.timeout;
            SkyShieldTool.getInstance().started = false;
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
        // The outer check skips the lock once the instance exists; the NTP query runs after the
        // lock is released, and only for callers that saw manager as null.
        if (manager == null) {
            synchronized (SkyShield.class){
                if (manager == null) {
                    manager = new SkyShield();
                    // reStarCalled starts false, so SkyShield_stop takes effect until the first
                    // restart.
                    manager.setReStarCalled(false);
                    // application and appId must be set before start() and initBackgroundCallBack, which read them.
                    SkyShieldTool.getInstance().application=app;
                    SkyShieldTool.getInstance().appId=appid;
                    SkyShieldTool.getInstance().start();
                    manager.firstEnterAPP = true;
                    manager.initBackgroundCallBack();

                }
            }


            NTPTimeManager instance = NTPTimeManager.getInstance(SkyShieldTool.getInstance().application);
            instance.getNetworkTime(new NTPTimeManager.NTPTimeCallback() {
                public final void onComplete(int i, Long l, double d, String str) {
                    // Code 0 means the NTP query succeeded. The offset is kept in memory and also
                    // persisted through StorageHelper.saveTimeOffset.
                    if (i == 0) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Example: an NTP time of 1000500 with a device time of 1000000 stores
                        // 500, which callers add to local time.
                        SkyShield.manager.calculateTime = l - currentTimeMillis;
                        StorageHelper.saveTimeOffset(SkyShieldTool.getInstance().application, SkyShield.manager.calculateTime);
                    }
                }
            });
        }

    }

    /**
     * Must run after application has been set on the tool, since it registers the callbacks on
     * that application.
     */
    private void initBackgroundCallBack() {
        Application application =  SkyShieldTool.getInstance().application;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            // Pause and stop both decrement; whichever brings the count to 0 first marks the
            // background state, and the second finds isBackground already true.
            public void onActivityPaused(Activity activity) {
                countActivity--;
                if (countActivity ==0){

                    if (isBackground==false){

                        isBackground=true;
                        firstEnterAPP = false;

                    }
                }
            }

            // Start and resume both increment; only the step to 1 while in the background
            // restarts. On return the start event does this, and the resume that follows sees 2,
            // so one return triggers one restart.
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
     * When true, SkyShield_stop does nothing; initApplication sets it to false and
     * SkyShield_restart sets it to true.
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
        SkyShieldTool.getInstance().reload(checkModel, resultCallBack, skyShieldLogcatCallBack);
    }

    /**
     * Order: mark restart, re-arm the release message, then rebuild. tool.lastHost only decides
     * whether anything runs; the host actually used is read from SharedPreferences.
     */
    public void SkyShield_restart() {
        setReStarCalled(true);
        if (mDeleyReleaseHandler!=null){
            mDeleyReleaseHandler.removeMessages(0);
            mDeleyReleaseHandler.sendEmptyMessageDelayed(0,10 * 1000);
        }


        SkyShieldTool tool = SkyShieldTool.getInstance();
        if (tool.lastHost != null) {
            Context mcontext=SkyShieldTool.getInstance().application;
            String appid = tool.appId;
            String key = "HostUrl_last" + appid;
            SharedPreferences sharedPreferences = mcontext.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE);

            String host = sharedPreferences.getString(key, "");

            // With no usable last host (empty or a single character), the config is reloaded from
            // cachedHosts() and RestartRetry is scheduled 5 minutes later, in place of any still pending.
            if (host == null || host.length() <= 1) {
                if (SkyShieldTool.getInstance().cachedHosts() != null && SkyShieldTool.getInstance().cachedHosts().length() > 1) {
                    SkyShieldTool.getInstance().checkHosts(SkyShieldTool.getInstance().cachedHosts(), new ReloadResultLog(tool), new ReloadStepLog());
                    if (tool.handler == null)
                        tool.handler = new Handler(Looper.getMainLooper());
                    // Removing by the token tool drops only callbacks posted with that token, so
                    // at most one RestartRetry stays queued.
                    tool.handler.removeCallbacksAndMessages(tool);
                    HandlerCompat.postDelayed(tool.handler, new RestartRetry(tool), tool, 300000);//5分钟后执行
                }
                return;
            }


            // startProxy gets the last saved port, or 0 when the stored value is negative; the
            // port the new server actually uses is written back under "webapi".
            Integer lastWebapi=tool.getInt("webapi");
            if (tool.proxies != null) {
                // The existing server for this host is stopped and removed first, so proxies holds at
                // most one server per host.
                ProxyServer server = tool.proxies.get(host);
                if (server!=null){
                    server.stop();
                    tool.proxies.remove(host);
                    ProxyServer ls = tool.startProxy(Math.max(lastWebapi, 0), host);
                    tool.putInt("webapi", ls.port);
                }else {
                    ProxyServer ls = tool.startProxy(Math.max(lastWebapi, 0), host);
                    tool.putInt("webapi", ls.port);
                }
            } else {
                ProxyServer ls = tool.startProxy(Math.max(lastWebapi, 0), host);
                tool.putInt("webapi", ls.port);
            }
            // When the stored value was 0, "webapi" is overwritten again from the server now in proxies.
            if (lastWebapi == 0) {
                ProxyServer httpDnsServer=  tool.proxies.get(host);
                if (httpDnsServer!=null){
                    tool.putInt("webapi", httpDnsServer.port);
                }
            }
            // The check runs only if proxies now holds a server for host; that server's address is
            // the only domain probed, with the current CheckModel and the restart log callbacks.
            ProxyServer httpDnsServer=   tool.proxies.get(host);
            if (httpDnsServer!=null){
                ArrayList<String> list=new ArrayList<>();
                list.add(httpDnsServer.address());
                CheckModel checkModel = tool.checkModelInUse();
                SkyShieldResultCallBack resultCallBack=new RestartResultLog();
                SkyShieldLogcatCallBack skyShieldLogcatCallBack=new RestartStepLog();
                SkyShieldTool.domainRequestManager.checkDomains(list, checkModel, new HostCheckCallback(tool, resultCallBack, list, skyShieldLogcatCallBack,false), skyShieldLogcatCallBack);
            }

        }
    }

    /**
     * 发送自定义的需要解密网络数据信息
     */
    public void SkyShield_setInfoJSON(String info){
        // Wraps the caller's string with appId and the Dunsdk version and platform into one JSON
        // object; any exception, whether from Gson or Dunsdk, is swallowed and the caller sees
        // nothing.
        try{
            HashMap params = new HashMap<>();
            params.put("jsonStr",info);
            params.put("appId",SkyShieldTool.getInstance().appId);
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
        // Stops Dunsdk and every proxy only when no restart has run since init; after
        // SkyShield_restart this call does nothing.
        if (!SkyShield.getInstance().isReStarCalled()) {
            Dunsdk.stop();
            SkyShieldTool.getInstance().stopProxies();
        }
    }


    /**
     * NMLicence的key
     */
    public String getNMKey(String licence) {
        return SkyStringUtil.getNMLicence(licence);
    }


    /**
     * With no last host, the first line of the cached list is used. An empty cached string splits
     * into one empty element, so the list is never empty, host stays empty and the result is "".
     */
    public String getShorbirdBaseUrl() {
        SkyShieldTool tool = SkyShieldTool.getInstance();
        Context mcontext = SkyShieldTool.getInstance().application;
        String key = "HostUrl_last" + tool.appId;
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
        return !TextUtils.isEmpty(host) ? SkyShieldTool.joinUrl(host, "rg") : "";
    }



    /**
     * Same lookup as getShorbirdBaseUrl, but joins "cdn" onto the host.
     */
    public String getShorbirdDownloadUrl() {
        SkyShieldTool tool = SkyShieldTool.getInstance();
        Context mcontext = SkyShieldTool.getInstance().application;
        String key = "HostUrl_last" + tool.appId;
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
        return !TextUtils.isEmpty(host) ? SkyShieldTool.joinUrl(host, "cdn") : "";
    }


    public void getSkyShieldHost(SkyShieldResultCallBack resultCallBack, CheckModel checkModel, SkyShieldLogcatCallBack skyShieldLogcatCallBack) {
        // Both callbacks are re-posted onto the tool's handler, so it must be non-null. The timeout passed
        // on is 200000.
        getSkyShieldHost(new SkyShieldResultCallBack() {
            public final void onResult(int i, int i2, String str) {
                // resultCallBack must be non-null; only the log callback is checked for null
                // before it is called.
                SkyShieldTool.getInstance().handler.post(new Runnable() {
                    public void run() {
                        resultCallBack.onResult(i, i2, str);
                    }
                });
            }
        }, checkModel, 200000, new SkyShieldLogcatCallBack() {
            public final void callbackLogsStr(int i, String str) {
                SkyShieldTool.getInstance().handler.post(new Runnable() {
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
        // The CheckModel and the timeout are stored on the tool before the network check, so later
        // checks that read them from the tool use these values.
        SkyShieldTool.getInstance().checkModel = checkModel;
        SkyShieldTool.timeout = i;
        SkyShieldTool.getInstance().checkNetwork( new SkyCommonCallback() {
            public void callback(Object obj) {
                // false means no network. The call is retried every 100 ms with the same
                // arguments.
                if (((Boolean) obj).booleanValue()) {
                    if (logcatCallBack != null) {
                        logcatCallBack.callbackLogsStr(2, "准备初始化域名配置");
                    }
                    String cachedHosts = SkyShield.getCachedHosts();
                    // The cache is tried only when it contains one of these substrings; a cache
                    // such as "a.org" contains none and goes straight to a fresh fetch.
                    if (!TextUtils.isEmpty(cachedHosts) && (cachedHosts.contains("http") || cachedHosts.contains("api") || cachedHosts.contains("com") || cachedHosts.contains("cn") || cachedHosts.contains("www"))) {
                        if (logcatCallBack != null) {
                            logcatCallBack.callbackLogsStr(2, "缓存检测");
                        }
                        SkyShieldTool.getInstance().checkHosts(true, cachedHosts, checkModel, new SkyShieldResultCallBack() {
                            public void onResult(int i, int i2, String str) {
                                if (i == SKY_RESULT_OK) {
                                    resultCallBack.onResult(i, i2, str);
                                    return;
                                }
                                if (logcatCallBack != null) {
                                    logcatCallBack.callbackLogsStr(2, "缓存无法连接，更新中");
                                }
                                // A failed cache check blanks the stored list, so the next call
                                // skips the cache and fetches directly.
                                SkyShieldTool.putString("adnew"+SkyShieldTool.getInstance().appId, "");

                                if (logcatCallBack != null) {
                                    logcatCallBack.callbackLogsStr(2, "开始更新缓存");
                                }
                                // sourceIndex is reset to 0 before every fetchHosts("adnew").
                                SkyShieldTool.getInstance().sourceIndex = 0;
                                // The fetch result, success or not, goes to resultCallBack
                                // unchanged; fetched hosts are not checked again here.
                                SkyShieldTool.getInstance().fetchHosts("adnew", new SkyShieldResultCallBack() {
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
                    SkyShieldTool.getInstance().sourceIndex = 0;
                    SkyShieldTool.getInstance().fetchHosts("adnew", new SkyShieldResultCallBack() {
                        public void onResult(int i, int i2, String str) {
                            resultCallBack.onResult(i, i2, str);
                        }
                    }, logcatCallBack);
                    return;
                }
                if (logcatCallBack != null) {
                    logcatCallBack.callbackLogsStr(2, "暂无网络,正在尝试重新连接");
                }
                // No limit on attempts: it keeps polling every 100 ms until the network check
                // reports true, and tool.handler must be non-null.
                SkyShieldTool.getInstance().handler.postDelayed(new Runnable() {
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
        // Both callbacks are re-posted onto tool.handler, as in the three-argument
        // getSkyShieldHost; resultCallBack must be non-null.
        SkyShieldTool.getInstance().fetchValue(key, new SkyShieldResultCallBack() {
            public final void onResult(int i, int i2, String str) {
                SkyShieldTool.getInstance().handler.post(new Runnable() {
                    public void run() {
                        resultCallBack.onResult(i, i2, str);
                    }
                });
            }
        }, new SkyShieldLogcatCallBack() {
            public final void callbackLogsStr(int i, String str) {
                SkyShieldTool.getInstance().handler.post(new Runnable() {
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
        // The in-memory NTP offset wins. Only when it is 0 is the stored "timeLocalCalculate"
        // value used and kept; the result is 0 when neither is set.
        long savedOffset = SkyShieldTool.getInstance().application.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE).getLong("timeLocalCalculate", 0L);
        if (calculateTime == 0L && savedOffset != 0) {
            this.calculateTime = savedOffset;
        }
        return calculateTime;
    }

    /**
     * 设置URL来源列表
     */
    public void setUrlSources(List<String> list) {
        // A null list leaves the current sources unchanged; any other list replaces them
        // completely, and an empty list clears them.
        if (list != null) {
            SkyShieldTool.getInstance().urlSources.clear();
            SkyShieldTool.getInstance().urlSources.addAll(list);
        }
    }

    /**
     * 设置需要随机替代的域名
     */
    public void setUrlRandomSources(List<SkyUrlHostModel> list) {
        // A null list keeps the current random hosts; any other list replaces them all.
        if (list != null) {
            SkyShieldTool.getInstance().randomHosts.clear();
            SkyShieldTool.getInstance().randomHosts.addAll(list);
        }
    }

    /**
     * 设置DNS服务的地址
     */
    public void setDNSList(List<String> list) {
        // DomainRequestManager reads dnsUrls only when it first builds its client, so this must
        // run before the first domain check to have any effect.
        SkyShieldTool tool=SkyShieldTool.getInstance();
        if (list != null) {
            tool.dnsUrls.clear();
            tool.dnsUrls.addAll(list);
        }
    }

    /**
     * 加密访问的参数
     */
    public void setUrlEncryptSources(List<String> list) {
        // A null list keeps the current sources; any other list replaces them all.
        if (list != null) {
            SkyShieldTool.getInstance().encryptSources.clear();
            SkyShieldTool.getInstance().encryptSources.addAll(list);
        }
    }

    /**
     * 设置默认的桶链接
     */
    public void setBucketSources(List<String> list) {
        // A null list keeps the current bucket links; any other list replaces them all.
        if (list != null) {
            SkyShieldTool.getInstance().bucketSources.clear();
            SkyShieldTool.getInstance().bucketSources.addAll(list);
        }
    }


}
