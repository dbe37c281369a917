/*
 * Base for API callbacks; subclasses must supply onSuccess, while onFinish does nothing unless
 * overridden.
 */
package com.albetix.phone.http;

/**
 * Answers of the API server, on the main thread: onSuccess with the answer, then onFinish after
 * every call, answered or failed.
 */
public abstract class HttpCallback {

    public abstract void onSuccess(int code, String msg, String[] info);

    public void onFinish() {
    }
}
