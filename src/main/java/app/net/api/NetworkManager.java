/*
 * Wraps each cloud API action as a method that turns its arguments into a name/value map and hands
 * it, with the caller's ApiResultHandler and request code, to a RequestTask started on its own
 * thread. init sets the shared RequestFactory in the same step that creates the singleton, and
 * getInstance runs init on every call. Four calls ask for an encrypted reply: login, the device
 * list, the password seeds and the dynamic password; they add a Base64-encoded random rdKey to the
 * form and pass the raw rdKey to the task.
 */
package app.net.api;

import app.util.ActivityUtils;

import com.alibaba.fastjson.JSON;
import com.drasalin.elock.main.net.Action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud API calls. Each request runs on a new thread, and its callback runs on that thread.
 */
public class NetworkManager {

    private static NetworkManager instance;
    public static RequestFactory requestFactory;

    public static synchronized void init() {
        // The null check inside the synchronized method keeps a second call from replacing the
        // factory or the instance.
        if (instance == null) {
            instance = new NetworkManager();
            requestFactory = new RequestFactory();
        }
    }

    public static NetworkManager getInstance() {
        init();
        return instance;
    }

    /**
     * params are name/value pairs. A reply that comes encrypted gets a fresh rdKey.
     */
    private void send(ApiResultHandler callback, int code, Action action, boolean encrypted, Object... params) {
        HashMap<String, Object> map = new HashMap<>();
        // params must alternate a String name and its value; an odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        String rdKey = null;
        if (encrypted) {
            rdKey = ApiRequestBase.generateRandomString();
            // Only the Base64 form of rdKey goes in the form; the raw string travels to
            // RequestTask separately.
            map.put("rdKey", ActivityUtils.hash(rdKey));
        }
        // Creating the inner RequestTask needs the requestFactory that init set; a null factory
        // would throw NullPointerException here.
        new Thread(requestFactory.new RequestTask(callback, action, map, rdKey, code)).start();
    }

    // log in (e-mail accounts send areaCode "1")
    public void sendRequest(ApiResultHandler callback, int code, String areaCode, String userName, String password) {
        // Login is one of the encrypted calls, so its reply gets its own rdKey.
        send(callback, code, Action.LOGIN, true, "userName", userName, "areaCode", areaCode, "password", password);
    }

    // code: the one SEND_SMS sent for type "register"; e-mail accounts send areaCode "1"
    public void register(ApiResultHandler callback, int code, String areaCode, String userName, String verifyCode, String password) {
        send(callback, code, Action.REGISTER, false, "userName", userName, "areaCode", areaCode, "code", verifyCode, "password", password);
    }

    // code: the one SEND_SMS sent for type "cpasswd"
    public void resetPassword(ApiResultHandler callback, int code, String areaCode, String userName, String verifyCode, String password) {
        send(callback, code, Action.RESET_PASSWORD, false, "userName", userName, "areaCode", areaCode, "code", verifyCode, "password", password);
    }

    public void changePassword(ApiResultHandler callback, int code, String oldPassword, String password) {
        send(callback, code, Action.CHANGE_PASSWORD, false, "oldPassword", oldPassword, "password", password);
    }

    // 203: the device list, 202: log out
    public void request(ApiResultHandler callback, int code) {
        // Only code 203 selects the encrypted device list; every other code, not just 202, logs
        // out.
        send(callback, code, code == 203 ? Action.GET_DEVICE_LIST : Action.LOGOUT, code == 203);
    }

    public void addUnlockRecord(ApiResultHandler callback, int code, String eqId, long time, int operationType) {
        send(callback, code, Action.ADD_UNLOCK_RECORD, false, "equipmentId", eqId, "unlockTime", time, "operationType", operationType);
    }

    // uploads the records read from the lock
    public void sendRequest(ApiResultHandler callback, int code, String eqId, String records) {
        // records goes out as a single string value, as toJson produces from a list.
        send(callback, code, Action.UPLOAD_LOCK_RECORDS, false, "equipmentId", eqId, "records", records);
    }

    public String toJson(List<?> list) {
        // Serializes with fastjson, element by element in list order.
        return JSON.toJSONString(list);
    }

    public void bindAdmin(ApiResultHandler callback, int code, String eqId, String address, String timezone) {
        send(callback, code, Action.BIND_ADMIN, false, "equipmentId", eqId, "equipmentAddress", address, "timezone", timezone);
    }

    // the seeds of the lock's dynamic passwords, for the lock to store
    public void sendQueryCommand(ApiResultHandler callback, int code, Map<String, Object> device) {
        // Only the eq_id entry of the device map is sent; a missing entry goes out as null, which
        // HashMap accepts.
        send(callback, code, Action.GET_PASSWORD_SEEDS, true, "equipmentId", device.get("eq_id"));
    }

    public void sendDeleteCommand(ApiResultHandler callback, int code, Map<String, Object> device) {
        send(callback, code, Action.RESET_PASSWORDS, false, "equipmentId", device.get("eq_id"));
    }

    public void removeDevice(ApiResultHandler callback, int code, List<Integer> userEkeyIds, List<Integer> lockEkeyIds) {
        // Both lists go in the form as objects; how they are encoded is up to RequestTask.
        send(callback, code, Action.DELETE_KEYS, false, "userEkeyIds", userEkeyIds, "lockEkeyIds", lockEkeyIds);
    }

    public void bindNetwork(ApiResultHandler callback, int code, String eqId, String networkId) {
        send(callback, code, Action.BIND_NETWORK, false, "equipmentId", eqId, "networkId", networkId);
    }

    public void sendPasswordRequest(ApiResultHandler callback, int code, Map<String, Object> device, long validTime) {
        // Like sendQueryCommand this reads eq_id and asks for an encrypted reply, so each call
        // gets a new rdKey.
        send(callback, code, Action.GET_DYN_PASSWORD, true, "equipmentId", device.get("eq_id"), "validTime", validTime);
    }

    public void requestPassword(ApiResultHandler callback, int code, int lockId, int type, Long startDate, Long endDate, int keyId) {
        // startDate and endDate are boxed, so either may be null and is then stored as a null
        // value.
        send(callback, code, Action.TT_GET_PASSWORD, false, "lockId", lockId, "keyboardPwdType", type, "startDate", startDate, "endDate", endDate, "keyId", keyId);
    }

    public void renameDevice(ApiResultHandler callback, int code, String eqId, String name) {
        send(callback, code, Action.RENAME_LOCK, false, "equipmentId", eqId, "name", name);
    }

    public void renameKey(ApiResultHandler callback, int code, String eqId, String name) {
        send(callback, code, Action.RENAME_KEY, false, "equipmentId", eqId, "name", name);
    }

    public void sendKey(ApiResultHandler callback, int code, String areaCode, String userName, int lockId, long startDate, long endDate, String keyName) {
        // The recipient is named by areaCode and userName, the same pair login uses.
        send(callback, code, Action.TT_SEND_KEY, false, "areaCode", areaCode, "userName", userName, "lockId", lockId, "startDate", startDate, "endDate", endDate, "keyName", keyName);
    }

    public void sendKeyCommand(ApiResultHandler callback, int code, String command, Integer keyId) {
        // command is sent as given, and keyId may be null.
        send(callback, code, Action.TT_KEY_COMMAND, false, "command", command, "keyId", keyId);
    }

    public void shareDevice(ApiResultHandler callback, int code, String userName, String areaCode, String userEkeyId) {
        send(callback, code, Action.SHARE_USER_KEY, false, "userName", userName, "areaCode", areaCode, "userEkeyId", userEkeyId);
    }

    // the keys the lock's admin shared, and his freeze/unfreeze/delete on one of them
    public void getKeyUsers(ApiResultHandler callback, int code, String eqId) {
        send(callback, code, Action.GET_KEY_USERS, false, "equipmentId", eqId);
    }

    public void sendUserKeyCommand(ApiResultHandler callback, int code, String command, Integer userEkeyId) {
        send(callback, code, Action.USER_KEY_COMMAND, false, "command", command, "userEkeyId", userEkeyId);
    }

    // the newest firmware for the lock (BT_Activity_OTA)
    public void getFirmware(ApiResultHandler callback, int code, String eqId) {
        send(callback, code, Action.GET_FIRMWARE, false, "equipmentId", eqId);
    }

    // uploads a TTLock-type lock after its init
    public void addTTLock(ApiResultHandler callback, int code, String lockData, String lockName, String lockMac) {
        // date is the device clock at the moment of the call, in milliseconds.
        send(callback, code, Action.TT_ADD_LOCK, false, "lockData", lockData, "lockName", lockName, "lockMac", lockMac, "date", System.currentTimeMillis());
    }
}
