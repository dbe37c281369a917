/*
 * Sends every API call through one shared OkHttpClient, so cancel can find calls by tag in its
 * dispatcher. get builds the URL and enqueues the call. It then turns the JSON answer into code,
 * msg and info strings and posts the callbacks to the main thread; a cancelled call runs no
 * callback at all.
 */
package com.albetix.phone.http;

import android.os.Handler;
import android.os.Looper;

import com.albetix.phone.AppConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls of the app's API server. Each call is a GET of the base URL with the service name, tagged
 * with it: {"code": 0, "msg": "", "info": [...]} answers, each element of info handed on as JSON.
 */
public class HttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void getFengLuVIP(HttpCallback callback) {
        get("KingrewardList", callback);
    }

    public static void getRebateRules(HttpCallback callback) {
        get("User.getRebateRules", callback);
    }

    /**
     * Cancels the calls with this tag; their callbacks are not run.
     */
    public static void cancel(String tag) {
        // Collects both queued and running calls, so a call is found whichever stage it is in;
        // cancel("User.getRebateRules") cancels every rebate-rule call.
        List<Call> calls = new ArrayList<>(CLIENT.dispatcher().queuedCalls());
        calls.addAll(CLIENT.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private static void get(String service, HttpCallback callback) {
        HttpUrl url = HttpUrl.get(AppConfig.getInstance().getHost()).newBuilder()
                .addQueryParameter("service", service).build();
        CLIENT.newCall(new Request.Builder().url(url).tag(service).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call reaches only onFinish, and only when it was not cancelled.
                if (!call.isCanceled()) {
                    MAIN.post(callback::onFinish);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject obj;
                try {
                    obj = JsonParser.parseString(response.body().string()).getAsJsonObject();
                } catch (RuntimeException e) {
                    // A body that is not a JSON object is handled as a failure, so only onFinish
                    // runs.
                    onFailure(call, new IOException("Not an answer of the API server", e));
                    return;
                }
                JsonArray array = obj.has("info") ? obj.getAsJsonArray("info") : new JsonArray();
                String[] info = new String[array.size()];
                for (int i = 0; i < info.length; i++) {
                    // toString keeps each element as JSON text: an object stays in its braces and
                    // a string element keeps its quotes.
                    info[i] = array.get(i).toString();
                }
                MAIN.post(() -> {
                    // Checked again on the main thread, so a cancel made after the answer arrived
                    // still suppresses both callbacks.
                    if (!call.isCanceled()) {
                        callback.onSuccess(obj.get("code").getAsInt(), obj.get("msg").getAsString(), info);
                        callback.onFinish();
                    }
                });
            }
        });
    }
}
