/*
 * Keeps the signed-in account and everything derived from it in static fields that the rest of the
 * app reads directly. initSession rebuilds currentUser from the GKLOCK_USER_DATA prefs and, when a
 * token is stored, queues a Tuya home query. login first writes the cloud reply to the same prefs,
 * rereads it, then signs in to Tuya. updateDeviceLists turns the cloud's three key lists into eq_*
 * maps in deviceInfoMap and TTLock locks in subDeviceMap, and swaps both maps in at once. Per-lock
 * settings go to a second prefs file named after the account, and the country list is parsed once
 * and cached.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.account.model.AccountBean;
import app.device.model.KeyInfo;
import app.device.model.UserDeviceBean;
import app.home.sdk.HomeListCallback;
import app.main.feature.sendkey.model.SubDeviceBean;
import app.net.api.UserSession;
import app.util.ActivityUtils;

import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in account, its settings, locks and Tuya homes. The account and the settings are
 * kept in the prefs file GKLOCK_USER_DATA.
 */
public class SessionManager {

    /**
     * Null until readUser runs, and most methods here read it, so initSession or login has to come
     * first.
     */
    public static AccountBean currentUser;
    public static String defaultCountryCode = "86";
    // eq_id -> the lock's eq_* values
    public static Map<String, Map<String, Object>> deviceInfoMap = new LinkedHashMap<>();
    // lockId -> TTLock lock
    public static Map<String, SubDeviceBean> subDeviceMap = new LinkedHashMap<>();
    /**
     * Tuya homes keyed by home id in insertion order; getCurrentHome takes the first, and
     * loadHomes only reads it to see whether any home exists.
     */
    public static Map<Long, HomeBean> homeBeans = new LinkedHashMap<>();
    public static Integer unreadLockCount = 0;
    /**
     * Built on the first getCountryCodeMap call and reused after that.
     */
    private static Map<String, String> countryCodeMap;

    /**
     * Opens an app-private prefs file through the application instance, so that instance has to
     * exist before any session call.
     */
    private static SharedPreferences prefs(String name) {
        return MyBaseApplication.instance2.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void initSession() {
        // Runs before isLoggedIn, which reads the token that readUser has just loaded.
        readUser();
        // The homes are asked for once Tuya is set up, after the application's onCreate.
        if (isLoggedIn()) {
            // Posting defers the query until the main thread finishes its current message, instead
            // of running it inside this call.
            new Handler(Looper.getMainLooper()).post(SessionManager::loadHomes);
        }
    }

    /**
     * Replaces currentUser with a new bean, so a reference held to the old one stops tracking the
     * session. Missing keys fall back to empty strings, autoLogin, sound and vibration on, and
     * style 1. The token and id are copied into UserSession so API requests carry the same login.
     */
    private static void readUser() {
        SharedPreferences sp = prefs("GKLOCK_USER_DATA");
        AccountBean u = new AccountBean();
        u.token = sp.getString("token", "");
        u.appId = sp.getString("id", "");
        u.phone = sp.getString("phone", "");
        u.countryCode = sp.getString("areaCode", "");
        u.email = sp.getString("email", "");
        // With no e-mail the account is countryCode-phone, e.g. areaCode "86" and phone "12345"
        // give "86-12345"; this string also names the per-account lock settings file.
        u.account = u.email.isEmpty() ? u.countryCode + "-" + u.phone : u.email;
        u.autoUnlock = sp.getBoolean("autoUnlock", false);
        u.autoLogin = sp.getBoolean("autoLogin", true);
        u.soundEnabled = sp.getBoolean("sound", true);
        u.vibrateEnabled = sp.getBoolean("shake", true);
        u.securityVerify = sp.getBoolean("securityVerify", false);
        u.handPassword = sp.getString("handPassword", "");
        u.style = sp.getInt("style", 1);
        currentUser = u;
        UserSession.instance.token = u.token;
        UserSession.instance.uid = u.appId;
    }

    /**
     * Keeps the cloud login, then signs in to Tuya with the account the cloud gave and loads the
     * homes. The callback gets Tuya's answer. The e-mail sign-in gives its address as the account only.
     */
    public static void login(AccountBean user, final ILoginCallback callback) {
        // commit writes synchronously, so readUser on the next line sees the new values, and the
        // settings keys keep their values. A non-e-mail account stores an empty e-mail, which
        // makes readUser build the countryCode-phone account.
        prefs("GKLOCK_USER_DATA").edit().putString("token", user.token).putString("id", user.appId)
                .putString("phone", user.phone).putString("areaCode", user.countryCode)
                .putString("email", ActivityUtils.isEmail(user.account) ? user.account : "").commit();
        readUser();
        // The tuya* fields come from the passed user, since readUser does not load them into
        // currentUser.
        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid(user.tuyaCode, user.tuyaUid, user.tuyaPassword, new ILoginCallback() {
            @Override
            public void onSuccess(User tuyaUser) {
                // The home query answers later through its own callback, so homeBeans may still be
                // empty when the caller's onSuccess runs.
                loadHomes();
                callback.onSuccess(tuyaUser);
            }

            @Override
            public void onError(String code, String error) {
                // On failure no homes are loaded, and the cloud login stays saved in the prefs.
                callback.onError(code, error);
            }
        });
    }

    /**
     * The phone, e-mail and country code stay, so the login page can show them again.
     */
    public static void clearSession() {
        // Blanking the token is what makes isLoggedIn return false.
        currentUser.token = "";
        currentUser.appId = "";
        // An empty map makes updateDeviceLists install empty device maps.
        updateDeviceLists(new HashMap<String, Object>());
    }

    public static boolean isLoggedIn() {
        // The token is never null after readUser, which defaults it to "".
        return !currentUser.token.isEmpty();
    }

    public static AccountBean getCurrentUser() {
        return currentUser;
    }

    public static void saveUserSettings() {
        AccountBean u = currentUser;
        // Writes only the settings fields and stores them asynchronously with apply, unlike
        // login's commit.
        prefs("GKLOCK_USER_DATA").edit().putBoolean("autoUnlock", u.autoUnlock).putBoolean("autoLogin", u.autoLogin)
                .putBoolean("sound", u.soundEnabled).putBoolean("shake", u.vibrateEnabled)
                .putBoolean("securityVerify", u.securityVerify).putString("handPassword", u.handPassword)
                .putInt("style", u.style).apply();
    }

    /**
     * lists is ResponseParser's {"0": admin keys, "1": shared keys, "2": TTLock keys}; an empty map
     * clears both device maps.
     */
    @SuppressWarnings("unchecked")
    public static void updateDeviceLists(Map<String, ?> lists) {
        // Fresh maps are filled and swapped in at the end, so readers see either the old lists or
        // the complete new ones, not a half-built map.
        Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        Map<String, SubDeviceBean> subDevices = new LinkedHashMap<>();
        if (!lists.isEmpty()) {
            // A non-empty map must hold all three lists, since each is iterated without a check.
            // Admin keys keep their network id and are typed "admin".
            for (KeyInfo k : (List<KeyInfo>) lists.get("0")) {
                devices.put(k.a, device(k.a, k.b, k.c, k.d, k.e, k.f, k.g, k.h, k.i, "admin"));
            }
            for (UserDeviceBean k : (List<UserDeviceBean>) lists.get("1")) {
                // Shared keys get no network id, plus the validity fields below. Maps are keyed by
                // eq_id, so a shared key with the same equipment id as an admin key replaces that
                // entry.
                Map<String, Object> m = device(k.a, k.b, k.c, k.d, k.e, k.f, null, k.h, k.i, "user");
                m.put("eq_key_type", k.j);
                m.put("eq_state", k.k);
                m.put("eq_start_day", k.l);
                m.put("eq_end_day", k.m);
                m.put("eq_start_time1", k.n);
                m.put("eq_start_time2", k.o);
                m.put("eq_end_time1", k.p);
                m.put("eq_end_time2", k.q);
                m.put("eq_isShareable", k.r);
                m.put("eq_isCopy", k.s);
                devices.put(k.a, m);
            }
            for (SubDeviceBean b : (List<SubDeviceBean>) lists.get("2")) {
                // config is matched from the bean itself and reused as the product of its Home
                // entry.
                b.config = DeviceUtils.findDeviceType(b);
                subDevices.put(String.valueOf(b.lockId), b);
                // Home lists them too, under the lockId its lock page reads them by
                Map<String, Object> m = device(String.valueOf(b.lockId), null, null, b.alias == null || b.alias.isEmpty() ? b.name : b.alias,
                        null, null, null, null, null, b.admin ? "admin" : "user");
                m.put("product", b.config);
                // A lock with endDate 0 gets key type 1; any other end date gets 0.
                m.put("eq_key_type", b.endDate == 0 ? 1 : 0);
                devices.put(String.valueOf(b.lockId), m);
            }
        }
        // Both fields are replaced together, after all three lists are read.
        deviceInfoMap = devices;
        subDeviceMap = subDevices;
    }

    /**
     * Builds one eq_* map; product is looked up last, once every eq_* field is in the map passed
     * to findDeviceType.
     */
    private static Map<String, Object> device(String id, String bizId, String cId, String name, String timezone,
                                              String address, String network, String tuyaDeviceId, String tuyaPid, String type) {
        Map<String, Object> m = new HashMap<>();
        m.put("eq_id", id);
        m.put("eq_biz_id", bizId);
        m.put("eq_c_id", cId);
        m.put("eq_name", name);
        m.put("eq_timezone", timezone);
        m.put("eq_address", address);
        m.put("eq_network", network);
        m.put("eq_tuya_device_id", tuyaDeviceId);
        m.put("eq_tuya_pid", tuyaPid);
        m.put("eq_type", type);
        m.put("product", DeviceUtils.findDeviceType(m));
        return m;
    }

    public static int getUnreadLockCount() {
        return unreadLockCount;
    }

    public static DeviceBean getDeviceBean2(String devId) {
        return TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
    }

    private static void loadHomes() {
        // Creates a home named "Home" only when the query succeeded and homeBeans is still empty;
        // this callback does not fill homeBeans from the query.
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new HomeListCallback() {
            @Override
            public void onResult(boolean success, String code, String error) {
                // a new Tuya account has no home yet
                if (success && homeBeans.isEmpty()) {
                    TuyaHomeSdk.getHomeManagerInstance().createHome("Home", 0, 0, "", new ArrayList<String>(), new ITuyaHomeResultCallback() {
                        @Override
                        public void onSuccess(HomeBean bean) {
                            // The new home goes straight into homeBeans, so getCurrentHome returns
                            // it; a failed create is ignored and not retried.
                            homeBeans.put(bean.getHomeId(), bean);
                        }

                        @Override
                        public void onError(String code, String error) {
                        }
                    });
                }
            }
        });
    }

    public static void updateHomes(List<HomeBean> homes) {
        // Cleared first, so a null list leaves no homes at all.
        homeBeans.clear();
        if (homes != null) {
            for (HomeBean home : homes) {
                homeBeans.put(home.getHomeId(), home);
            }
        }
    }

    public static HomeBean getCurrentHome() {
        // The first inserted home counts as current; null when there is none.
        return homeBeans.isEmpty() ? null : homeBeans.values().iterator().next();
    }

    // kept per account in GKLOCK_LOCK_SETTING_<account> as "<key>_<eqId>"; "" when unset
    public static void saveLockSetting(String eqId, String key, String value) {
        // e.g. key "LockState" and eqId "A1" become "LockState_A1"; since the file name uses
        // currentUser.account, each account sees only its own settings.
        prefs("GKLOCK_LOCK_SETTING_" + currentUser.account).edit().putString(key + "_" + eqId, value).apply();
    }

    public static String getLockSetting(String eqId, String key) {
        return prefs("GKLOCK_LOCK_SETTING_" + currentUser.account).getString(key + "_" + eqId, "");
    }

    /**
     * "+code" -> country name, from the string array R.array.countries ("+code|name" items).
     */
    public static Map<String, String> getCountryCodeMap() {
        if (countryCodeMap == null) {
            Map<String, String> map = new LinkedHashMap<>();
            // Each item splits at "|", e.g. "+1|Canada" maps "+1" to "Canada"; a later item with
            // the same code overwrites the earlier one.
            for (String item : MyBaseApplication.instance2.getResources().getStringArray(R.array.countries)) {
                String[] parts = item.split("\\|");
                map.put(parts[0], parts[1]);
            }
            // Assigned only after the whole array is read.
            countryCodeMap = map;
        }
        return countryCodeMap;
    }
}
