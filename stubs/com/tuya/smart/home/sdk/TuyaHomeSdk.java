// Stand-in for the Tuya Home SDK type com.tuya.smart.home.sdk.TuyaHomeSdk and the user, home,
// data, activator, request, push, share and device handles it gives out. The cloud's state (users,
// homes, devices, pairing tokens, data point logs) is kept here in memory; TuyaSimulator plays the
// devices. As in the SDK, every callback arrives on the main looper.
package com.tuya.smart.home.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.INeedLoginListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaPush;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;

public class TuyaHomeSdk {
    static Application app;
    static INeedLoginListener needLoginListener;
    static User user;
    static long lastHomeId;
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, HomeBean> homes = new HashMap<>();
    // pairing key (token characters 2..9) -> home, and the devices that joined with it
    static final Map<String, Long> tokens = new HashMap<>();
    static final Map<String, List<DeviceBean>> tokenDevices = new HashMap<>();
    static final Map<String, List<JSONObject>> logs = new HashMap<>();
    static final Map<String, String> pushTokens = new HashMap<>();
    static final List<String[]> pairing = new ArrayList<>();
    static final List<Activator> activators = new ArrayList<>();
    static final List<Device> listening = new ArrayList<>();
    // devId -> the device's own handling of the data points published to it
    static final Map<String, Consumer<JSONObject>> devices = new HashMap<>();
    static final Random random = new Random();

    /**
     * Only the application is stored here, whereas the SDK's init also sets up its cloud
     * connection.
     */
    public static void init(Application application) {
        app = application;
        TuyaSmartNetWork.appContext = application;
    }

    public static void setOnNeedLoginListener(INeedLoginListener listener) {
        needLoginListener = listener;
    }

    public static UserInstance getUserInstance() {
        return new UserInstance();
    }

    public static HomeManager getHomeManagerInstance() {
        return new HomeManager();
    }

    public static Home newHomeInstance(long homeId) {
        return new Home(homeId);
    }

    public static DataManager getDataInstance() {
        return new DataManager();
    }

    public static ActivatorInstance getActivatorInstance() {
        return new ActivatorInstance();
    }

    public static RequestInstance getRequestInstance() {
        return new RequestInstance();
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return new Device(devId);
    }

    public static com.tuya.smart.sdk.api.ITuyaMessage getMessageInstance() {
        return new MessageCenter();
    }

    public static ITuyaPush getPushInstance() {
        return (token, pushProvider, callback) -> {
            pushTokens.put(pushProvider, token);
            post(callback::onSuccess);
        };
    }

    // Only a device another account shared with this one can be given back.
    public static ITuyaHomeDeviceShare getDeviceShareInstance() {
        return (devId, callback) -> {
            DeviceBean d = find(devId, true);
            if (d == null || !d.getIsShare()) {
                fail(callback, "NOT_SHARED", "no such shared device");
            } else {
                home().getDeviceList().remove(d);
                post(callback::onSuccess);
            }
        };
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void fail(IResultCallback callback, String code, String error) {
        post(() -> callback.onError(code, error));
    }

    static HomeBean home() {
        return user == null ? null : homes.get(user.getUid());
    }

    // mine: only in the signed-in user's home
    static DeviceBean find(String devId, boolean mine) {
        for (HomeBean h : homes.values()) {
            if (!mine || h == home()) {
                for (DeviceBean d : h.getDeviceList()) {
                    if (d.getDevId().equals(devId)) return d;
                }
            }
        }
        return null;
    }

    static void emit(String devId, Consumer<IDevListener> event) {
        for (Device h : listening) {
            if (h.devId.equals(devId)) {
                IDevListener l = h.listener;
                post(() -> event.accept(l));
            }
        }
    }

    // Stores and logs the data points, then passes them to the device's listeners.
    static void update(DeviceBean d, JSONObject dps) {
        long now = System.currentTimeMillis() / 1000;
        for (String k : dps.keySet()) {
            d.getDps().put(k, dps.get(k));
            JSONObject row = new JSONObject();
            row.put("dpId", k);
            row.put("value", String.valueOf(dps.get(k)));
            row.put("timeStamp", now);
            logs.computeIfAbsent(d.getDevId(), x -> new ArrayList<>()).add(row);
        }
        emit(d.getDevId(), l -> l.onDpUpdate(d.getDevId(), dps.toJSONString()));
    }

    // A device that got a pairing token joins the token's home; null if the token is unknown.
    static DeviceBean activate(String token, String devId, String productId) {
        String key = token == null || token.length() < 10 ? null : token.substring(2, 10);
        Long homeId = tokens.get(key);
        if (homeId == null) return null;
        DeviceBean d = new DeviceBean(devId, productId);
        for (HomeBean h : homes.values()) {
            h.getDeviceList().removeIf(x -> x.getDevId().equals(devId));
            if (h.getHomeId() == homeId) h.getDeviceList().add(d);
        }
        tokenDevices.computeIfAbsent(key, k -> new ArrayList<>()).add(d);
        return d;
    }

    // Each running activator pairs one device in pairing mode.
    static void pair() {
        while (!pairing.isEmpty() && !activators.isEmpty()) {
            Activator a = activators.remove(0);
            String[] dev = pairing.remove(0);
            a.finish(activate(a.builder.getToken(), dev[0], dev[1]));
        }
    }

    static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static class UserInstance {
        // The first login of a uid registers it with its password; it has no home until one is created.
        public void loginOrRegisterWithUid(String countryCode, String uid, String passwd, ILoginCallback callback) {
            if (uid == null || uid.isEmpty()) {
                post(() -> callback.onError("USER_NOT_EXISTS", "no uid"));
            } else if (passwords.containsKey(uid) && !Objects.equals(passwords.get(uid), passwd)) {
                post(() -> callback.onError("USER_PASSWD_WRONG", "wrong password"));
            } else {
                passwords.putIfAbsent(uid, passwd);
                User u = user = new User(uid);
                post(() -> callback.onSuccess(u));
            }
        }

        public void logout(ILogoutCallback callback) {
            user = null;
            post(callback::onSuccess);
        }
    }

    public static class HomeManager {
        public void queryHomeList(ITuyaGetHomeListCallback callback) {
            HomeBean h = home();
            if (user == null) {
                post(() -> callback.onError("NOT_LOGIN", "not signed in"));
            } else {
                // At most one home is ever listed here, whereas in the SDK a user can own several
                // homes and this call lists them all.
                List<HomeBean> list = h == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(h));
                post(() -> callback.onSuccess(list));
            }
        }

        // One home a user: a second one replaces the first.
        public void createHome(String name, double lon, double lat, String geoName, List<String> rooms,
                               ITuyaHomeResultCallback callback) {
            if (user == null) {
                post(() -> callback.onError("NOT_LOGIN", "not signed in"));
            } else {
                HomeBean h = new HomeBean(++lastHomeId);
                homes.put(user.getUid(), h);
                post(() -> callback.onSuccess(h));
            }
        }
    }

    public static class Home {
        final long homeId;

        Home(long homeId) {
            this.homeId = homeId;
        }

        public void getHomeDetail(ITuyaHomeResultCallback callback) {
            HomeBean h = home();
            if (h == null || h.getHomeId() != homeId) {
                post(() -> callback.onError("HOME_NOT_FOUND", "no such home"));
            } else {
                post(() -> callback.onSuccess(h));
            }
        }
    }

    public static class DataManager {
        public DeviceBean getDeviceBean(String devId) {
            return find(devId, true);
        }

        public List<DeviceBean> getHomeDeviceList(long homeId) {
            HomeBean h = home();
            return h == null || h.getHomeId() != homeId ? new ArrayList<>() : new ArrayList<>(h.getDeviceList());
        }
    }

    public static class ActivatorInstance {
        // The token is region (2) + pairing key (8) + secret (4); the key names the home.
        public void getActivatorToken(long homeId, ITuyaActivatorGetToken callback) {
            HomeBean h = home();
            if (h == null || h.getHomeId() != homeId) {
                post(() -> callback.onFailure("HOME_NOT_FOUND", "no such home"));
            } else {
                String key = randomText(8);
                tokens.put(key, homeId);
                String token = randomText(2) + key + randomText(4);
                post(() -> callback.onSuccess(token));
            }
        }

        /**
         * The builder's Wi-Fi name and password are never read, so a device in pairing mode joins
         * regardless of them, whereas the SDK's activator passes them to the device.
         */
        public ITuyaActivator newMultiActivator(ActivatorBuilder builder) {
            return new Activator(builder);
        }
    }

    static class Activator implements ITuyaActivator, Runnable {
        final ActivatorBuilder builder;
        final Handler handler = new Handler(Looper.getMainLooper());

        Activator(ActivatorBuilder builder) {
            this.builder = builder;
        }

        public void start() {
            stop();
            activators.add(this);
            handler.postDelayed(this, builder.getTimeOut() * 1000);
            pair();
        }

        public void stop() {
            activators.remove(this);
            handler.removeCallbacksAndMessages(null);
        }

        public void onDestroy() {
            stop();
        }

        // timeout
        public void run() {
            stop();
            builder.getListener().onError("TIMEOUT", "no device was activated");
        }

        void finish(DeviceBean d) {
            handler.removeCallbacks(this);
            ITuyaSmartActivatorListener l = builder.getListener();
            handler.post(d == null ? () -> l.onError("TOKEN_INVALID", "unknown token") : () -> {
                l.onStep("device_find", d.getDevId());
                l.onActiveSuccess(d);
            });
        }
    }

    public static class RequestInstance {
        /**
         * Only two API names are served, and every other name fails with API_NOT_FOUND, whereas
         * the SDK sends a request of any API name and version to the cloud.
         */
        public <T> void requestWithApiName(String apiName, String version, Map<String, Object> postData, Class<T> cls, ITuyaDataCallback<T> callback) {
            JSONObject p = new JSONObject(postData);
            Object result;
            if (user == null) {
                post(() -> callback.onError("NOT_LOGIN", "not signed in"));
                return;
            } else if ("tuya.m.device.list.token".equals(apiName)) {
                // devices that joined with the pairing key
                JSONArray list = new JSONArray();
                for (DeviceBean d : tokenDevices.getOrDefault(p.getString("token"), new ArrayList<>())) {
                    JSONObject o = new JSONObject();
                    o.put("id", d.getDevId());
                    o.put("productId", d.getProductId());
                    list.add(o);
                }
                result = list;
            } else if ("tuya.m.smart.operate.all.log".equals(apiName) && find(p.getString("devId"), true) != null) {
                // the device's logged data points of dpIds between startTime and endTime (ms), one page
                List<String> dpIds = Arrays.asList(p.getString("dpIds").split(","));
                List<Object> rows = new ArrayList<>();
                for (JSONObject row : logs.getOrDefault(p.getString("devId"), new ArrayList<>())) {
                    long ms = row.getLongValue("timeStamp") * 1000;
                    if (dpIds.contains(row.getString("dpId")) && ms >= p.getLongValue("startTime") && ms <= p.getLongValue("endTime")) rows.add(row);
                }
                if ("DESC".equals(p.getString("sortType"))) Collections.reverse(rows);
                int from = Math.min(p.getIntValue("offset"), rows.size());
                int to = Math.min(from + p.getIntValue("limit"), rows.size());
                JSONObject page = new JSONObject();
                page.put("dps", new JSONArray(new ArrayList<>(rows.subList(from, to))));
                page.put("hasNext", to < rows.size());
                result = page;
            } else {
                post(() -> callback.onError("API_NOT_FOUND", apiName));
                return;
            }
            T t = JSON.parseObject(JSON.toJSONString(result), cls);
            post(() -> callback.onSuccess(t));
        }
    }

    static class Device implements ITuyaDevice {
        final String devId;
        IDevListener listener;

        Device(String devId) {
            this.devId = devId;
        }

        public void registerDevListener(IDevListener listener) {
            this.listener = listener;
            if (!listening.contains(this)) listening.add(this);
        }

        public void unRegisterDevListener() {
            listening.remove(this);
        }

        public void publishDps(String dps, IResultCallback callback) {
            DeviceBean d = find(devId, true);
            if (d == null) {
                fail(callback, "DEVICE_NOT_FOUND", devId);
            } else if (!d.getIsOnline()) {
                fail(callback, "DEVICE_OFFLINE", devId);
            } else {
                post(callback::onSuccess);
                update(d, JSON.parseObject(dps));
                Consumer<JSONObject> device = devices.get(devId);
                if (device != null) post(() -> device.accept(JSON.parseObject(dps)));
            }
        }

        public void renameDevice(String name, IResultCallback callback) {
            DeviceBean d = find(devId, true);
            if (d == null) {
                fail(callback, "DEVICE_NOT_FOUND", devId);
            } else {
                d.setName(name);
                post(callback::onSuccess);
                emit(devId, l -> l.onDevInfoUpdate(devId));
            }
        }

        public void removeDevice(IResultCallback callback) {
            DeviceBean d = find(devId, true);
            if (d == null) {
                fail(callback, "DEVICE_NOT_FOUND", devId);
            } else {
                home().getDeviceList().remove(d);
                logs.remove(devId);
                post(callback::onSuccess);
                emit(devId, l -> l.onRemoved(devId));
            }
        }
    }
}
