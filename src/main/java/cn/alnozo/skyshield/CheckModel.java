/*
 * Pairs a request shape with a verifier. The check builds its request from isMethod_post and the
 * RequestModel held by the VerifyCallback, then hands the host's response to callback. The default
 * callback closes the response and reports the domain as verified only on a 2xx status.
 */
package cn.alnozo.skyshield;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * How a host is checked: the request sent to it (GET, or POST as a form) and the callback that
 * decides whether its response verifies it.
 */
public class CheckModel {
    private final boolean method_post;
    private final VerifyCallback verifyCallback;

    public CheckModel(boolean method_post, VerifyCallback verifyCallback) {
        this.method_post = method_post;
        this.verifyCallback = verifyCallback;
    }

    public boolean isMethod_post() {
        return method_post;
    }

    public VerifyCallback getVerifyCallback() {
        return verifyCallback;
    }

    /**
     * The path, headers and form parameters of a check request; each may be null.
     */
    public static class RequestModel {
        private final String pathUrl;
        private final Map<String, String> headers;
        private final Map<String, String> params;

        public RequestModel(String pathUrl, Map<String, String> headers, Map<String, String> params) {
            this.pathUrl = pathUrl;
            this.headers = headers;
            this.params = params;
        }

        public String getPathUrl() {
            return pathUrl;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }

    /**
     * Verifies a host by its response. By default a successful response (2xx) verifies it; a
     * caller overrides callback for its own strategy, reporting a verified domain through
     * DomainCheckCallback.b and returning true.
     */
    public static class VerifyCallback {
        private final RequestModel requestModel;

        public VerifyCallback(RequestModel requestModel) {
            this.requestModel = requestModel;
        }

        public RequestModel getRequestModel() {
            return requestModel;
        }

        /**
         * Returns false without telling checkCallback when the status is not 2xx, so one failing
         * host leaves the others free to win. Example: a 403 returns false; a 200 closes the
         * response, then calls b(domain) and returns true.
         */
        public boolean callback(Call call, Response response, DomainRequestManager.DomainCheckCallback checkCallback, String domain) {
            // Try-with-resources closes the response on both branches, so the body is never read
            // and the connection is released before b runs.
            try (Response answer = response) {
                if (!answer.isSuccessful()) {
                    return false;
                }
            }
            checkCallback.b(domain);
            return true;
        }
    }
}
