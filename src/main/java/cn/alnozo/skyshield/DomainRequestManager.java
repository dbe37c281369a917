/*
 * Probes a list of base domains in parallel with OkHttp and lets a CheckModel's verify callback
 * decide whether each one works. Each request is built from the verify callback's request model:
 * the path is joined to the domain, headers are copied, and params become a form body for POST.
 * Each response goes to that verify callback along with the final callback and the domain, so the
 * verify callback reports the outcome itself. One client is built lazily and shared by every
 * batch; when SkyShieldTool holds DNS-over-HTTPS URLs it resolves names through them. Calls from
 * the previous batch are cancelled when a new batch starts, and a per-batch flag lets only the
 * first verified domain finish the batch.
 */
package cn.alnozo.skyshield;

import android.text.TextUtils;

import cn.alnozo.skyshield.proxy.MultiDns;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * <p>简介: 并发请求多个域名，检测可用的域名</p>
 */
public class DomainRequestManager {
    /**
     * Created on the first request of the first batch and never rebuilt here, so its DNS setup,
     * proxy setting and timeouts stay fixed afterwards.
     */
    public OkHttpClient client;
    /**
     * checkDomains calls this directly only for an empty domain list; in every other case it is
     * handed, with each response, to the verify callback, which reports through it.
     */
    public interface DomainCheckCallback {

        /** No domain can be checked. */
        void a(String error);

        /** The domain is verified. */
        void b(String domain);
    }
    /**
     * Holds the calls of the latest batch; the next checkDomains cancels and clears them first, so
     * starting a batch aborts any earlier requests still in flight.
     */
    public final ArrayList<Call> calls = new ArrayList<>();

    /**
     * Sends one request per domain at the same time. The first domain whose verify callback
     * returns true ends the batch. An empty list goes to finalCallback as an error, and no request
     * is sent.
     */
    public final void checkDomains(ArrayList<String> domains, CheckModel checkModel, DomainCheckCallback finalCallback, SkyShieldLogcatCallBack skyShieldLogcatCallBack) {

        if (domains.isEmpty()){
            finalCallback.a("Domain list is empty");
            return ;
        }

        CheckModel cName;
        if (checkModel == null){
            // A null checkModel falls back to the one in use, from SkyShieldTool.checkModelInUse().
            cName=SkyShieldTool.getInstance().checkModelInUse();
        }else {
            cName=checkModel;
        }
        for (Call c : calls) {
            c.cancel();
        }
        calls.clear();
        // Both are new for every batch, so callbacks from a cancelled earlier batch cannot mark
        // this batch finished; the latch takes one count per domain.
        AtomicBoolean isFinished = new AtomicBoolean(false);
        CountDownLatch latch= new CountDownLatch(domains.size());
        for (String domain : domains) {

            // Requests are enqueued asynchronously, so this is true only if an earlier domain's
            // response was verified while the loop was still running; the remaining domains are
            // then counted down with no request sent.
            if (isFinished.get()) {
                latch.countDown();
                continue;
            }

            String path =cName.getVerifyCallback().getRequestModel().getPathUrl();
            if (path==null) path="";
            String url;
            if (!TextUtils.isEmpty(domain) && !domain.isEmpty() && domain.charAt(domain.length() - 1) == '/') {
                if (path.startsWith("/")&&path.length()>1) {
                    path = path.substring(1);
                }
                url = domain + path;
            }else {
                if (path.startsWith("/")&&path.length()>1) {
                    url = domain + path;
                }else {
                    url = domain +(TextUtils.isEmpty(path)?"":"/") + path;
                }
            }
            Request.Builder http=new Request.Builder().url(url);
            // Headers and params are read again from the same request model for every domain, so
            // all requests in a batch carry identical headers and body.
            if (cName.getVerifyCallback().getRequestModel().getHeaders()!=null      && !cName.getVerifyCallback().getRequestModel().getHeaders().isEmpty()){
                for (Map.Entry<String, String> entry : cName.getVerifyCallback().getRequestModel().getHeaders().entrySet()){
                    http.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // POST sends the params as a form body, which is empty when there are none; GET sends
            // no params at all.
            if (cName.isMethod_post()){
                FormBody.Builder formBody = new FormBody.Builder();

                if (cName.getVerifyCallback().getRequestModel().getParams()!=null && !cName.getVerifyCallback().getRequestModel().getParams().isEmpty()){
                    for (Map.Entry<String, String> entry : cName.getVerifyCallback().getRequestModel().getParams().entrySet()){
                        formBody.add(entry.getKey(), entry.getValue());
                    }
                }
                http.post(formBody.build());
            }else {
                http.get();
            }
            // The client is built once and reused by every later batch. The DNS list in dnsUrls is
            // therefore read only at this first build.
            if (this.client==null){

                // Each configured URL becomes its own DnsOverHttps resolver, and all of them reach
                // their servers through one plain bootstrap client before MultiDns combines them.
                if (!SkyShieldTool.getInstance().dnsUrls.isEmpty()){
                    OkHttpClient bootstrapClient = new OkHttpClient.Builder()
                            .build();

                    ArrayList<Dns> dnsList=new ArrayList<>();
                    for (int i = 0; i < SkyShieldTool.getInstance().dnsUrls.size(); i++) {
                        dnsList.add(new DnsOverHttps.Builder()
                                .client(bootstrapClient)
                                .url(HttpUrl.get(SkyShieldTool.getInstance().dnsUrls.get(i)))
                                .build());
                    }
                    MultiDns multiDns = new MultiDns(dnsList);

                    // Both client variants ignore any system proxy, use 5-second connect, read and
                    // write timeouts, and retry on connection failure.
                    this.client = new OkHttpClient.Builder()
                            .dns(multiDns)
                            .proxy(Proxy.NO_PROXY)
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build();

                }else {
                    this.client =new OkHttpClient.Builder()
                            .proxy(Proxy.NO_PROXY)
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build();
                }

            }
            Request call = http.build();
            // The call is added to calls before it is enqueued, so a later batch can cancel it
            // even before it completes.
            Call newcall = client.newCall(call);
            calls.add(newcall);
            // cName is assigned in two branches and so is not effectively final; this copy is what
            // the anonymous callback can capture.
            CheckModel checkModelFinal = cName;
            newcall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                        // Failures, including cancellation by a later batch, only count down and
                        // log at level 2; they never reach finalCallback.
                        latch.countDown();
                        if (skyShieldLogcatCallBack != null)
                            skyShieldLogcatCallBack.callbackLogsStr(2, "checkDomains---" + domain + "-----" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        // Responses that arrive after a winner are closed and dropped before the
                        // verify callback runs.
                        if (isFinished.get()) {
                            response.close();
                            return;
                        }
                        // The verify callback reads the response and reports the result itself;
                        // compareAndSet lets only the first true result count down and mark the
                        // batch finished, so later responses are dropped.
                        if (checkModelFinal.getVerifyCallback().callback(call, response, finalCallback, domain)) {
                            final boolean isFirst = isFinished.compareAndSet(false, true);
                            if (isFirst) {
                                latch.countDown();
                            }
                        }
                    } catch (Exception e) {
                        // An exception from the verify callback is logged and swallowed, so one
                        // bad response does not end the batch for the other domains.
                        if (skyShieldLogcatCallBack != null)
                            skyShieldLogcatCallBack.callbackLogsStr(2, "checkDomains---" + domain + "-----" + e.getMessage());
                    }
                }
            });

        }


    }

}
