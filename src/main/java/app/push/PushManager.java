/*
 * Decides how this device registers for push and parses push query strings.
 * refreshPushRegistration picks a path from the login state and the user's country code.
 * parseQuery turns text like "a=1&b=2" into a map, unpacking a nested "link" value.
 */
package app.push;

import com.drasalin.elock.receiver.MyFirebaseInstanceIDService;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import app.account.SessionManager;

public class PushManager {

    public static PushManager instance = new PushManager();

    /**
     * Synchronized, so refreshes on the shared instance run one at a time. When logged out, the
     * Firebase id is deleted on a background thread and the agent is disabled, which then removes
     * the stored aliases. When logged in with an Umeng token and code 86, the agent is enabled,
     * which then sets the alias. Otherwise, with an FCM token present, that token is registered
     * with the home SDK.
     */
    public synchronized void refreshPushRegistration(final String type) {
        PushHolder manager = PushHolder.instance;
        try {
            if (!SessionManager.isLoggedIn()) {
                new Thread(new FirebaseTokenRefresher()).start();
                if (manager.pushAgent != null) {
                    manager.pushAgent.disable(new AliasRemoveCallback(manager));
                }
            } else if (manager.deviceToken != null && "86".equals(SessionManager.getCurrentUser().countryCode)) {
                // "86" users are served by Umeng push, all others by FCM
                if (manager.pushAgent != null) {
                    manager.pushAgent.enable(new AliasRegisterCallback(manager, SessionManager.currentUser.appId));
                }
            } else if (MyFirebaseInstanceIDService.fetchToken() != null && !"86".equals(SessionManager.getCurrentUser().countryCode)) {
                // The token is fetched again and checked for null before use.
                String newToken = MyFirebaseInstanceIDService.fetchToken();
                if (newToken != null) {
                    TuyaHomeSdk.getPushInstance().registerDevice(newToken, "fcm", new DeviceRegisterCallback(this, "fcm", newToken));
                }
            }
        } catch (Exception ex) {
            // Any exception in the branches above is printed and swallowed.
            ex.printStackTrace();
            ex.getMessage();
        }
    }

    /**
     * Only the text after the first '?' is parsed; with no '?', indexOf gives -1 and the whole
     * string is used. Pairs without '=' are skipped, and a later duplicate key replaces an earlier
     * one. Only the first '=' splits, so "x?a=1&k=b=c&z" gives {a=1, k=b=c}.
     */
    public static Map<String, String> parseQuery(String query) {
        query = query.substring(query.indexOf("?") + 1);
        String[] pairs = query.split("&");
        HashMap<String, String> params = new HashMap<String, String>();
        String name;
        String value;
        int end;
        for (int i = 0; i < pairs.length; i++) {
            end = pairs[i].indexOf("=");
            if (end != -1) {
                name = pairs[i].substring(0, end);
                value = pairs[i].substring(end + 1);
                params.put(name, value);
            }
        }
        // A link value is decoded and parsed recursively and its keys override outer ones, e.g.
        // "link=tuyaSmart%3A%2F%2Fpanel%3FdevId%3D7" adds devId=7; if decoding fails the outer map
        // is returned unchanged.
        if (params.containsKey("link")) {
            // 各种自定义参数通过link参数传递
            try {
                params.putAll(parseQuery(URLDecoder.decode(params.get("link"), "UTF-8")));
            } catch (Exception ignored) {
                ignored.getMessage();
            }
        }
        return params;
    }

}
