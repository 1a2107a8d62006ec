/*
 * Builds and sends API calls. A RequestTask stores a callback, action, parameters, response key
 * and request code, and its run method calls publishRequest. publishRequest rewrites the parameter
 * map, adds credentials from the shared UserSession, POSTs to the base URL plus the action's
 * sub-path, and hands the raw reply to ResponseParser.dispatchResponse.
 */
package app.net.api;

import app.lock.codec.AppUtil;
import app.lock.util.StringHelper;
import app.util.ActivityUtils;

import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public class ApiRequestBase {


    /**
     * Joins the payload with the session uid and token as param=…&uid=…&token=…, where a null uid
     * or token becomes empty, and returns ActivityUtils.md5 of that text; publishRequest signs the
     * same payload string it sends.
     */
    public final String buildSign(String param) {
        UserSession session = UserSession.instance;
        String uid = StringHelper.buildThree("param=", param, "&uid=").toString();
        uid += session.uid == null ? "" : session.uid;
        String token = "&token=";
        token += session.token == null ? "" : session.token;
        String key = uid + token;
        return ActivityUtils.md5(key);
    }

    /**
     * Returns 16 characters drawn from the 62-symbol alphabet; nextInt(62) covers indices 0 to 61,
     * so the bound must match the alphabet length.
     */
    public static String generateRandomString() {
        Random rd = new SecureRandom();
        String s = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            sb.append(s.charAt(rd.nextInt(62)));
        }
        String res = sb.toString();
        return res;
    }


    /**
     * Inner, non-static class, so it needs an enclosing ApiRequestBase instance, whose
     * publishRequest it calls.
     */
    public class RequestTask implements Runnable {

        public ApiResultHandler callback;
        public Map<String, Object> params;
        public Action action;
        /**
         * Kept on the client so ResponseParser can decrypt the reply; RequestFactory passes null
         * for SMS requests.
         */
        public String rdKey;
        public int requestCode;

        public RequestTask(ApiResultHandler callback, Action action, Map<String, Object> params, String rdKey, int requestCode) {
            this.callback = callback;
            this.params = params;
            this.action = action;
            this.rdKey = rdKey;
            this.requestCode = requestCode;
        }


        @Override
        public void run() {
            publishRequest(this.callback, this.action, this.params, this.rdKey, this.requestCode);
        }
    }


    /**
     * Any exception, including one thrown while parsing inside dispatchResponse, reaches the
     * callback as DATA_ERROR.
     */
    private void publishRequest(ApiResultHandler callback, Action action, Map<String, Object> params, String rdKey, int code) {
        UserSession session = UserSession.instance;
        try {
            String subUrl = action.getUrl();
            // For interior/ actions the original entries become one JSON payload, sent as param
            // with its sign and uid; the map must be mutable, and the payload is built before
            // clear() empties it.
            if (subUrl.startsWith("interior/")) {
                JSONObject payload = new JSONObject();
                if (!params.isEmpty()) {
                    for (String paramKey : params.keySet()) {
                        payload.put(paramKey, params.get(paramKey));
                    }
                }
                params.clear();
                params.put("sign", buildSign(payload.toString()));
                params.put("param", payload.toString());
                String uid = session.uid;
                params.put("uid", uid == null ? "" : uid);
            }
            // The key is added for every action after the repacking, so it is never part of the
            // signed payload.
            String key = session.key;
            params.put("key", key == null ? "" : key);
            String baseUrl2id = session.baseUrl;
            // A built-in host is used when no base URL is set; the API path is appended in both
            // cases.
            String endpoint = (baseUrl2id == null ? "http://www.lockserver.example:8080/" : baseUrl2id) + "btl-1.0v/api/";
            String response = AppUtil.httpRequest(endpoint + subUrl, "POST", params);
            ResponseParser.dispatchResponse(callback, action, response, rdKey, code);
        } catch (Exception e) {
            e.printStackTrace();
            callback.handleError(code, "DATA_ERROR");
        }
    }


}
