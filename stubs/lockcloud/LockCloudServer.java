// Stands in for the lock company's cloud API (".../btl-1.0v/api/<path>", form POSTs, JSON replies):
// a small HTTP server on 127.0.0.1 with its state in memory, seeded from accounts.json beside this
// file. It shares no code with the app: signing, md5, AES and Base64 are done here on their own.
package lockcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tuya.smart.home.sdk.TuyaSimulator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the lock app's form-POST API from this object's own maps and lists, filled from
 * accounts.json by the constructor and changed only by requests and the public hooks. Accounts,
 * locks, keys, seeds, passwords and records live in memory, so a new LockCloudServer starts again
 * from the seed file, and nothing is kept between runs the way the company's stored data is.
 */
public class LockCloudServer {

    private static final String API = "/btl-1.0v/api/";
    private static final String[] TUYA = {"tuyaCode", "tuyaUid", "tuyaPassword", "tuyaAccountKey"};

    private final SecureRandom random = new SecureRandom();
    // account ("86-13800000001" or the e-mail) -> {uid, account, password, tuya*, token}
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    // eq_id -> the device list's eKey fields plus admin (account)
    private final Map<String, JSONObject> locks = new LinkedHashMap<>();
    // shared keys: the userEKey fields plus holder (account)
    private final List<JSONObject> keys = new ArrayList<>();
    // eq_id -> the seeds the lock holds / the ones handed out and not yet confirmed
    private final Map<String, List<String>> seeds = new HashMap<>();
    private final Map<String, List<String>> newSeeds = new HashMap<>();
    // eq_id or TTLock lockId -> the passwords handed out
    private final Map<String, List<JSONObject>> passwords = new HashMap<>();
    // {equipmentId, unlockTime, userName, operationType, type, state}
    private final List<JSONObject> log = new ArrayList<>();
    // TTLock lockId -> the ttlockKey fields plus admin
    private final Map<Integer, JSONObject> ttLocks = new LinkedHashMap<>();
    // {keyId, lockId, holder, keyName, startDate, endDate, keyStatus}
    private final List<JSONObject> ttKeys = new ArrayList<>();
    // what the TTLocks reported: {lockId, lockDate, username, recordType (1 app, 4 passcode, 7 card, 8 fingerprint)}
    private final List<JSONObject> ttRecords = new ArrayList<>();
    // account -> {code, type, time} of the last code sent
    private final Map<String, JSONObject> smsCodes = new HashMap<>();
    private int nextId = 20000;
    // the newest firmware for the locks: its version (rom) and build as hex, its image id and size
    public String firmwareRom = "0002", firmwareVersion = "0001", firmwareId = "BBBB";
    public int firmwareSize = 128;
    private HttpServer server;

    static class Fail extends RuntimeException {
        Fail(String code) {
            super(code);
        }
    }

    /**
     * Seeded locks that carry a tuyaDeviceId are put straight into their admin's home in
     * TuyaSimulator here, with no pairing run, and each lock gets a fresh list of ten random seeds
     * rather than seeds kept from an earlier run.
     */
    public LockCloudServer() {
        try (InputStream in = open()) {
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
            for (JSONObject u : objects(seed.getJSONArray("users"))) {
                users.put(u.getString("account"), u);
            }
            for (JSONObject l : objects(seed.getJSONArray("locks"))) {
                l.put("lockEkeyId", ++nextId);
                locks.put(l.getString("equipmentId"), l);
                seeds.put(l.getString("equipmentId"), newSeedList());
                if (l.getString("tuyaDeviceId") != null) {
                    // added with Wi-Fi: the lock joined its admin's Tuya home
                    TuyaSimulator.addToHome(users.get(l.getString("admin")).getString("tuyaUid"), l.getString("tuyaDeviceId"), l.getString("tuyaPid"));
                }
            }
            for (JSONObject k : objects(seed.getJSONArray("keys"))) {
                k.put("userEkeyId", ++nextId);
                keys.add(k);
            }
            for (JSONObject l : objects(seed.getJSONArray("ttlocks"))) {
                ttLocks.put(l.getInteger("lockId"), l);
            }
            ttKeys.addAll(objects(seed.getJSONArray("ttKeys")));
            ttRecords.addAll(objects(seed.getJSONArray("ttRecords")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = LockCloudServer.class.getResourceAsStream("accounts.json");
        return in != null ? in : new FileInputStream("stubs/lockcloud/accounts.json");
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API, this::serve);
        server.createContext("/btl-1.0v/terms.html", this::terms);
        server.createContext("/btl-1.0v/firmware/", this::firmwareFile);
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // for tests: no SMS or mail leaves this machine
    public synchronized String lastSmsCode(String account) {
        JSONObject sms = smsCodes.get(account);
        return sms == null ? null : sms.getString("code");
    }

    // for tests: the passwords handed out for a lock (eq_id or TTLock lockId)
    public synchronized List<JSONObject> passwords(String id) {
        return passwords.getOrDefault(id, new ArrayList<>());
    }

    // for tests and REGISTER: a new account with no locks; returns its uid
    public synchronized int addAccount(String account, String password) {
        // The Tuya credentials are made up here: the Tuya uid is "lc" plus the new uid, the
        // password and account key are random hex, and the country code comes from the account
        // text; no Tuya account is opened for them.
        int uid = ++nextId;
        users.put(account, obj("uid", uid, "account", account, "password", password,
                "tuyaCode", account.contains("@") ? "1" : account.substring(0, account.indexOf('-')),
                "tuyaUid", "lc" + uid, "tuyaPassword", hex(8), "tuyaAccountKey", hex(8)));
        return uid;
    }

    // for tests: the key holder has to eqId, as the server keeps it (its window and useState may be set)
    public synchronized JSONObject key(String eqId, String holder) {
        for (JSONObject k : keys) {
            if (eqId.equals(k.getString("equipmentId")) && holder.equals(k.getString("holder"))) {
                return k;
            }
        }
        return null;
    }

    // for tests: a lock the account added, joined to a Tuya device
    public synchronized void addLock(String admin, String eqId, String name, String tuyaDeviceId, String tuyaPid) {
        locks.put(eqId, obj("equipmentId", eqId, "equipmentControlId", hex(4).toUpperCase(), "lockEkeyId", ++nextId, "name", name,
                "timezone", "Asia/Shanghai", "tuyaDeviceId", tuyaDeviceId, "tuyaPid", tuyaPid, "admin", admin));
        seeds.put(eqId, newSeedList());
    }

    // for tests: the lock as the server keeps it, null once deleted
    public synchronized JSONObject lock(String eqId) {
        return locks.get(eqId);
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        String reply = handle(ex.getRequestURI().getPath().substring(API.length()), form);
        byte[] body = (reply == null ? "no such path" : reply).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // the terms of use that the register screens show
    private void terms(HttpExchange ex) throws IOException {
        byte[] body = "<html><body><h1>Terms of use</h1><p>The account and its locks are kept by this server.</p></body></html>".getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // the firmware image at btl-1.0v/firmware/<rom><version>.bin
    private void firmwareFile(HttpExchange ex) throws IOException {
        byte[] body = firmware();
        boolean found = ex.getRequestURI().getPath().endsWith("/" + firmwareRom + firmwareVersion + ".bin");
        ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        if (found) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    // a 16-byte header (rom at 4-5, the length in 4-byte words at 6-7 and version at 14-15, low byte first; the
    // image id at 8-11), then the code
    public synchronized byte[] firmware() {
        int rom = Integer.parseInt(firmwareRom, 16), version = Integer.parseInt(firmwareVersion, 16);
        byte[] b = new byte[firmwareSize];
        for (int i = 16; i < b.length; i++) {
            // The body bytes are computed from rom and version, so each firmwareRom and
            // firmwareVersion pair gives its own synthetic image rather than real lock firmware;
            // only the header layout is filled in with meaning.
            b[i] = (byte) (i * 31 + rom + version);
        }
        b[4] = (byte) rom;
        b[5] = (byte) (rom >> 8);
        b[6] = (byte) (b.length / 4);
        b[7] = (byte) (b.length / 4 >> 8);
        System.arraycopy(firmwareId.getBytes(UTF_8), 0, b, 8, 4);
        b[14] = (byte) version;
        b[15] = (byte) (version >> 8);
        return b;
    }

    private synchronized String handle(String path, Map<String, String> form) {
        JSONObject reply = obj("success", false, "code", 1);
        try {
            JSONObject p = new JSONObject(), me = null;
            p.putAll(form);
            if (path.startsWith("interior/")) {
                me = userByUid(form.get("uid"));
                String token = me == null ? null : me.getString("token");
                if (token == null || !md5("param=" + form.get("param") + "&uid=" + form.get("uid") + "&token=" + token).equals(form.get("sign"))) {
                    throw new Fail("PLEAS_SIGN_IN");
                }
                p = JSON.parseObject(form.get("param"));
            }
            Object data = act(path, p, me);
            if (data == this) {
                return null;
            }
            reply = obj("success", true, "message", "SUCCESS", "code", 0, "data", data);
        } catch (Fail f) {
            reply.put("message", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply.put("message", "PARAMS_ERROR");
        }
        return reply.toString();
    }

    // the reply's data; this for an unknown path
    private Object act(String path, JSONObject p, JSONObject me) throws Exception {
        String account = me == null ? null : me.getString("account");
        switch (path) {
            case "user/login": {
                JSONObject u = users.get(account(p));
                if (u == null) {
                    throw new Fail("USERNAME_NOT_EXIST");
                }
                if (!u.getString("password").equals(p.getString("password"))) {
                    throw new Fail("USERNAME_OR_PASSWORD_ERROR");
                }
                // a second sign-in (e.g. the security check of the settings) keeps the first one's token
                u.putIfAbsent("token", hex(16));
                JSONObject d = obj("token", u.get("token"), "uerAppID", u.getString("uid"));
                for (String f : TUYA) {
                    d.put(f, u.get(f));
                }
                return obj("data", enc(d.toString(), p));
            }
            // Only stores a random six-digit code with its type and time, for checkCode and
            // lastSmsCode; nothing is delivered to the phone or mailbox, so the code reaches a
            // user only through lastSmsCode.
            case "user/sendCode": {
                String to = account(p), type = p.getString("type");
                if ("register".equals(type) && users.containsKey(to)) {
                    throw new Fail("USERNAME_EXIST");
                }
                if ("cpasswd".equals(type) && !users.containsKey(to)) {
                    throw new Fail("USERNAME_NOT_EXIST");
                }
                smsCodes.put(to, obj("code", String.format("%06d", random.nextInt(1000000)), "type", type, "time", System.currentTimeMillis()));
                return null;
            }
            case "user/register": {
                String to = account(p);
                checkCode(to, "register", p);
                if (users.containsKey(to)) {
                    throw new Fail("USERNAME_EXIST");
                }
                addAccount(to, checkPassword(p));
                return null;
            }
            case "user/resetPassword": {
                JSONObject u = users.get(account(p));
                if (u == null) {
                    throw new Fail("USERNAME_NOT_EXIST");
                }
                checkCode(u.getString("account"), "cpasswd", p);
                u.put("password", checkPassword(p));
                u.remove("token");
                return null;
            }
            case "interior/user/changePassword":
                if (!me.getString("password").equals(p.getString("oldPassword"))) {
                    throw new Fail("OLD_PASSWORD_ERROR");
                }
                me.put("password", checkPassword(p));
                return null;
            case "interior/user/logout":
                me.remove("token");
                return null;
            case "interior/key/list": {
                JSONArray eKey = new JSONArray(), userEKey = new JSONArray(), tt = new JSONArray(), ttUser = new JSONArray();
                for (JSONObject l : locks.values()) {
                    if (account.equals(l.getString("admin"))) {
                        eKey.add(copy(l, "admin"));
                    }
                }
                for (JSONObject k : keys) {
                    if (account.equals(k.getString("holder"))) {
                        JSONObject l = locks.get(k.getString("equipmentId")), e = copy(k, "holder");
                        for (String f : new String[]{"equipmentControlId", "equipmentAddress", "tuyaDeviceId", "tuyaPid"}) {
                            e.put(f, l.get(f));
                        }
                        if (e.get("nickname") == null) {
                            e.put("nickname", l.get("name"));
                        }
                        userEKey.add(e);
                    }
                }
                for (JSONObject l : ttLocks.values()) {
                    if (account.equals(l.getString("admin"))) {
                        tt.add(ttKey(l));
                    }
                }
                for (JSONObject k : ttKeys) {
                    if (account.equals(k.getString("holder"))) {
                        JSONObject e = ttKey(ttLocks.get(k.getInteger("lockId")));
                        e.put("startDate", k.get("startDate"));
                        e.put("endDate", k.get("endDate"));
                        if (k.getString("keyName") != null && !k.getString("keyName").isEmpty()) {
                            e.put("lockAlias", k.get("keyName"));
                        }
                        ttUser.add(e);
                    }
                }
                return obj("data", enc(obj("eKey", eKey, "userEKey", userEKey, "ttlockKey", tt, "ttlockUserkey", ttUser).toString(), p));
            }
            case "interior/lock/add": {
                String eqId = p.getString("equipmentId");
                JSONObject old = locks.get(eqId);
                if (old != null && !account.equals(old.getString("admin"))) {
                    throw new Fail("BINDDING_DEVICE_EXIST");
                }
                // a lock added again (after a reset) starts afresh
                keys.removeIf(k -> eqId.equals(k.getString("equipmentId")));
                seeds.remove(eqId);
                passwords.remove(eqId);
                JSONObject l = obj("equipmentId", eqId, "equipmentControlId", hex(4).toUpperCase(), "lockEkeyId", ++nextId,
                        "timezone", p.get("timezone"), "equipmentAddress", p.get("equipmentAddress"),
                        "tuyaDeviceId", p.get("tuyaDeviceId"), "tuyaPid", p.get("tuyaPid"), "admin", account);
                locks.put(eqId, l);
                return enc(l.getString("equipmentControlId"), p);
            }
            case "interior/lock/bindAdmin": {
                JSONObject l = locks.get(p.getString("equipmentId"));
                if (l == null) {
                    throw new Fail("DEVICE_NOT_BINDING");
                }
                if (!account.equals(l.getString("admin"))) {
                    throw new Fail("BINDDING_DEVICE_EXIST");
                }
                l.put("equipmentAddress", p.get("equipmentAddress"));
                l.put("timezone", p.get("timezone"));
                return null;
            }
            case "interior/lock/passwordSeeds": {
                String eqId = adminLock(p, account).getString("equipmentId");
                newSeeds.put(eqId, newSeedList());
                return enc(JSON.toJSONString(newSeeds.get(eqId)), p);
            }
            case "interior/lock/resetPasswords": {
                String eqId = adminLock(p, account).getString("equipmentId");
                List<String> s = newSeeds.remove(eqId);
                if (s == null) {
                    throw new Fail("PARAMS_ERROR");
                }
                seeds.put(eqId, s);
                passwords.remove(eqId);
                return null;
            }
            case "interior/lock/dynPassword": {
                String eqId = lockOf(p.getString("equipmentId"), account);
                List<String> s = seeds.getOrDefault(eqId, new ArrayList<>());
                List<JSONObject> given = passwords.computeIfAbsent(eqId, k -> new ArrayList<>());
                // each seed the lock holds gives one password
                if (given.size() >= s.size()) {
                    throw new Fail("DYN_PASSWORD_EMPTY");
                }
                String password = String.format("%08d", new BigInteger(md5(s.get(given.size()) + p.getString("validTime")), 16).mod(BigInteger.valueOf(100000000)));
                given.add(obj("password", password, "validTime", p.get("validTime"), "time", System.currentTimeMillis(), "userName", account));
                return enc(password, p);
            }
            case "interior/lock/firmware":
                lockOf(p.getString("equipmentId"), account);
                return obj("url", baseUrl() + "btl-1.0v/firmware/" + firmwareRom + firmwareVersion + ".bin",
                        "version", firmwareVersion, "rom", firmwareRom);
            case "interior/lock/rename": {
                JSONObject l = adminLock(p, account);
                l.put("name", p.getString("name"));
                return l.getString("name");
            }
            case "interior/key/rename": {
                JSONObject k = heldKey(p.getString("equipmentId"), account);
                if (k == null) {
                    throw new Fail("NO_PERMISSION");
                }
                k.put("nickname", p.getString("name"));
                return k.getString("nickname");
            }
            case "interior/key/delete": {
                Set<String> userIds = ids(p.getJSONArray("userEkeyIds")), lockIds = ids(p.getJSONArray("lockEkeyIds"));
                keys.removeIf(k -> userIds.contains(k.getString("userEkeyId"))
                        && (account.equals(k.getString("holder")) || account.equals(locks.get(k.getString("equipmentId")).getString("admin"))));
                for (JSONObject l : new ArrayList<>(locks.values())) {
                    String eqId = l.getString("equipmentId");
                    if (lockIds.contains(l.getString("lockEkeyId")) && account.equals(l.getString("admin"))) {
                        locks.remove(eqId);
                        keys.removeIf(k -> eqId.equals(k.getString("equipmentId")));
                        seeds.remove(eqId);
                        passwords.remove(eqId);
                    }
                }
                return null;
            }
            case "interior/lock/bindNetwork": {
                JSONObject l = adminLock(p, account);
                String networkId = p.getString("networkId");
                l.put("networkId", networkId == null || networkId.isEmpty() ? null : networkId);
                return null;
            }
            case "interior/key/share": {
                String eqId = adminLock(p, account).getString("equipmentId");
                JSONObject to = p.get("shareUid") != null ? userByUid(p.getString("shareUid")) : users.get(account(p));
                String tz = p.getString("timezone");
                JSONObject k = obj("equipmentId", eqId, "type", p.getIntValue("type"), "useState", "normal",
                        "isShareable", p.getIntValue("isShareable"), "isCopy", 0, "timezone", tz,
                        "st1", p.get("startTime1"), "et1", p.get("endTime1"), "st2", p.get("startTime2"), "et2", p.get("endTime2"));
                if (k.getIntValue("type") == 0) {
                    k.put("startTime", date(p.getLongValue("startDay"), tz));
                    k.put("endTime", date(p.getLongValue("endDay"), tz));
                }
                giveKey(k, to, account);
                return null;
            }
            case "interior/key/shareOn": {
                JSONObject mine = null;
                for (JSONObject k : keys) {
                    if (k.getString("userEkeyId").equals(p.getString("userEkeyId")) && account.equals(k.getString("holder"))) {
                        mine = k;
                    }
                }
                if (mine == null || mine.getIntValue("isShareable") != 1) {
                    throw new Fail("NO_PERMISSION");
                }
                JSONObject k = copy(mine, "nickname");
                k.put("isShareable", 0);
                k.put("isCopy", 1);
                giveKey(k, users.get(account(p)), account);
                return null;
            }
            case "interior/key/users": {
                String eqId = adminLock(p, account).getString("equipmentId");
                JSONArray found = new JSONArray();
                for (JSONObject k : keys) {
                    if (eqId.equals(k.getString("equipmentId"))) {
                        JSONObject u = copy(k, "holder");
                        u.put("userName", k.get("holder"));
                        u.put("startTime", time(k.getString("startTime"), k.getString("timezone")));
                        u.put("endTime", time(k.getString("endTime"), k.getString("timezone")));
                        found.add(u);
                    }
                }
                return found;
            }
            case "interior/key/command": {
                JSONObject key = null;
                for (JSONObject k : keys) {
                    if (k.getString("userEkeyId").equals(p.getString("userEkeyId"))) {
                        key = k;
                    }
                }
                if (key == null) {
                    throw new Fail("PARAMS_ERROR");
                }
                adminLock(key, account);
                switch (p.getString("command")) {
                    case "freeze":
                        key.put("useState", "freeze");
                        break;
                    case "unfreeze":
                        key.put("useState", "normal");
                        break;
                    case "delete":
                        keys.remove(key);
                        break;
                    default:
                        throw new Fail("PARAMS_ERROR");
                }
                return null;
            }
            case "interior/lock/addUnlockRecord": {
                String eqId = lockOf(p.getString("equipmentId"), account);
                log.add(obj("equipmentId", eqId, "unlockTime", p.getLongValue("unlockTime"), "userName", account,
                        "operationType", p.getIntValue("operationType"), "type", 0, "state", 1));
                return null;
            }
            case "interior/lock/uploadRecords": {
                String eqId = lockOf(p.getString("equipmentId"), account);
                for (JSONObject r : objects(JSON.parseArray(p.getString("records")))) {
                    log.add(obj("equipmentId", eqId, "unlockTime", r.getLongValue("timestamp"), "userName", r.get("label"),
                            "operationType", 1, "type", r.get("status"), "state", r.get("count")));
                }
                return null;
            }
            case "interior/lock/unlockLog": {
                String eqId = lockOf(p.getString("eqId"), account);
                long from = p.getLongValue("startTimeTemp"), to = p.getLongValue("endTimeTemp");
                JSONArray found = new JSONArray();
                for (JSONObject r : log) {
                    long t = r.getLongValue("unlockTime");
                    if (eqId.equals(r.getString("equipmentId")) && t >= from && t <= to) {
                        found.add(copy(r, "equipmentId"));
                    }
                }
                found.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("unlockTime"), ((JSONObject) a).getLongValue("unlockTime")));
                return found;
            }
            case "interior/ttlock/sendKey": {
                int lockId = ttAdminLock(p, account).getIntValue("lockId");
                JSONObject to = users.get(account(p));
                if (to == null) {
                    throw new Fail("USERNAME_NOT_EXIST");
                }
                for (JSONObject k : ttKeys) {
                    if (k.getIntValue("lockId") == lockId && to.getString("account").equals(k.getString("holder"))) {
                        throw new Fail("SEND_EKEY_ERROT");
                    }
                }
                if (to == me) {
                    throw new Fail("SEND_EKEY_ERROT");
                }
                ttKeys.add(obj("keyId", ++nextId, "lockId", lockId, "holder", to.getString("account"), "keyName", p.get("keyName"),
                        "startDate", p.getLongValue("startDate"), "endDate", p.getLongValue("endDate"), "keyStatus", "normal"));
                return null;
            }
            case "interior/ttlock/add": {
                for (JSONObject l : ttLocks.values()) {
                    if (l.getString("lockMac").equals(p.getString("lockMac"))) {
                        throw new Fail("BINDDING_DEVICE_EXIST");
                    }
                }
                JSONObject l = obj("lockId", ++nextId, "lockName", p.get("lockName"), "lockMac", p.get("lockMac"), "lockAlias", p.get("lockName"),
                        "lockData", JSON.parseObject(p.getString("lockData")), "keyboardPwdVersion", 4,
                        "timezoneRawOffset", TimeZone.getDefault().getRawOffset(), "admin", account);
                ttLocks.put(l.getInteger("lockId"), l);
                return obj("lockId", l.get("lockId"), "keyId", ++nextId);
            }
            case "interior/ttlock/keyCommand": {
                JSONObject key = null;
                for (JSONObject k : ttKeys) {
                    if (k.getString("keyId").equals(p.getString("keyId"))) {
                        key = k;
                    }
                }
                if (key == null) {
                    throw new Fail("PARAMS_ERROR");
                }
                ttAdminLock(key, account);
                switch (p.getString("command")) {
                    case "freeze":
                        key.put("keyStatus", "freeze");
                        break;
                    case "unfreeze":
                        key.put("keyStatus", "normal");
                        break;
                    case "delete":
                        ttKeys.remove(key);
                        break;
                    default:
                        throw new Fail("PARAMS_ERROR");
                }
                return null;
            }
            case "interior/ttlock/rename":
                ttAdminLock(p, account).put("lockAlias", p.getString("lockAlias"));
                return null;
            case "interior/ttlock/keys": {
                int lockId = ttAdminLock(p, account).getIntValue("lockId");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject k : ttKeys) {
                    if (k.getIntValue("lockId") == lockId) {
                        // the rows as the key list screen reads them: one window from start to end
                        long start = k.getLongValue("startDate"), end = k.getLongValue("endDate");
                        JSONObject row = obj("eq_biz_id", k.get("keyId"), "eq_username", k.get("holder"), "eq_key_type", end == 0 ? 1 : 0,
                                "eq_state", k.get("keyStatus"), "eq_isCopy", 0, "eq_isShareable", 0,
                                "eq_start_day", date(start, null).substring(0, 10), "eq_end_day", date(end, null).substring(0, 10));
                        for (int i = 0; i < 3; i++) {
                            row.put("eq_start_time" + i, date(start, null).substring(11));
                            row.put("eq_end_time" + i, date(end, null).substring(11));
                        }
                        found.add(row);
                    }
                }
                return page(found, p);
            }
            case "interior/ttlock/password": {
                String lockId = ttLockOf(p, account);
                String pwd = String.valueOf(100000 + random.nextInt(900000));
                passwords.computeIfAbsent(lockId, k -> new ArrayList<>()).add(obj("keyboardPwd", pwd, "keyboardPwdType", p.get("keyboardPwdType"),
                        "startDate", p.get("startDate"), "endDate", p.get("endDate"), "userName", account));
                return obj("keyboardPwd", pwd, "keyboardPwdId", ++nextId);
            }
            case "interior/ttlock/unlockRecords": {
                String lockId = ttLockOf(p, account);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject r : ttRecords) {
                    long t = r.getLongValue("lockDate");
                    if (lockId.equals(r.getString("lockId")) && t >= p.getLongValue("startDate") && t <= p.getLongValue("endDate")) {
                        found.add(copy(r, "lockId"));
                    }
                }
                found.sort((a, b) -> Long.compare(b.getLongValue("lockDate"), a.getLongValue("lockDate")));
                return page(found, p);
            }
            default:
                return this;
        }
    }

    private void giveKey(JSONObject k, JSONObject to, String from) {
        if (to == null) {
            throw new Fail("USERNAME_NOT_EXIST");
        }
        if (to.getString("account").equals(from)) {
            throw new Fail("SHARE_KEY_FAILED");
        }
        if (heldKey(k.getString("equipmentId"), to.getString("account")) != null) {
            throw new Fail("USER_EKEY_EXIST");
        }
        k.put("holder", to.getString("account"));
        k.put("userEkeyId", ++nextId);
        keys.add(k);
    }

    private JSONObject adminLock(JSONObject p, String account) {
        JSONObject l = locks.get(p.getString("equipmentId"));
        if (l == null) {
            throw new Fail("DEVICE_NOT_BINDING");
        }
        if (!account.equals(l.getString("admin"))) {
            throw new Fail("NO_ADMIN_PERMISSION");
        }
        return l;
    }

    private JSONObject heldKey(String eqId, String account) {
        for (JSONObject k : keys) {
            if (k.getString("equipmentId").equals(eqId) && account.equals(k.getString("holder"))) {
                return k;
            }
        }
        return null;
    }

    // eqId, when the account is the lock's admin or holds a key to it
    private String lockOf(String eqId, String account) {
        JSONObject l = locks.get(eqId);
        if (l == null) {
            throw new Fail("DEVICE_NOT_BINDING");
        }
        if (!account.equals(l.getString("admin")) && heldKey(eqId, account) == null) {
            throw new Fail("NO_PERMISSION");
        }
        return eqId;
    }

    // a TTLock as the device list gives it: lockData is Base64 of the LockData JSON, XORed with the MAC text
    private static JSONObject ttKey(JSONObject l) {
        JSONObject e = copy(l, "admin");
        byte[] data = l.getString("lockData").getBytes(UTF_8), mac = l.getString("lockMac").getBytes(UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= mac[i % mac.length];
        }
        e.put("lockData", Base64.getEncoder().encodeToString(data));
        return e;
    }

    private JSONObject ttAdminLock(JSONObject p, String account) {
        JSONObject l = ttLocks.get(p.getInteger("lockId"));
        if (l == null) {
            throw new Fail("DEVICE_NOT_BINDING");
        }
        if (!account.equals(l.getString("admin"))) {
            throw new Fail("NO_ADMIN_PERMISSION");
        }
        return l;
    }

    private String ttLockOf(JSONObject p, String account) {
        JSONObject l = ttLocks.get(p.getInteger("lockId"));
        if (l == null) {
            throw new Fail("DEVICE_NOT_BINDING");
        }
        boolean holder = false;
        for (JSONObject k : ttKeys) {
            holder |= k.getIntValue("lockId") == l.getIntValue("lockId") && account.equals(k.getString("holder"));
        }
        if (!account.equals(l.getString("admin")) && !holder) {
            throw new Fail("NO_PERMISSION");
        }
        return l.getString("lockId");
    }

    private void checkCode(String account, String type, JSONObject p) {
        JSONObject sms = smsCodes.get(account);
        if (sms == null || !type.equals(sms.getString("type")) || !sms.getString("code").equals(p.getString("code"))) {
            throw new Fail("VERIFY_CODE_ERROR");
        }
        if (System.currentTimeMillis() - sms.getLongValue("time") > 10 * 60 * 1000L) {
            throw new Fail("VERIFY_CODE_PAST_DUE");
        }
        smsCodes.remove(account);
    }

    private static String checkPassword(JSONObject p) {
        String password = p.getString("password");
        if (password == null || !password.matches("\\S{6,16}")) {
            throw new Fail("PASSWORD_FORMAT_ERROR");
        }
        return password;
    }

    // phone accounts are "areaCode-number", e-mail accounts the address
    private static String account(JSONObject p) {
        String userName = p.getString("userName");
        return userName.contains("@") ? userName : p.getString("areaCode") + "-" + userName;
    }

    private JSONObject userByUid(String uid) {
        for (JSONObject u : users.values()) {
            if (u.getString("uid").equals(uid)) {
                return u;
            }
        }
        return null;
    }

    private List<String> newSeedList() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            list.add(hex(4).toUpperCase());
        }
        return list;
    }

    private static JSONObject page(List<JSONObject> items, JSONObject p) {
        int no = Math.max(1, p.getIntValue("pageNo")), size = p.getIntValue("pageSize") > 0 ? p.getIntValue("pageSize") : 20;
        int from = Math.min(items.size(), (no - 1) * size);
        return obj("list", new JSONArray(new ArrayList<>(items.subList(from, Math.min(items.size(), from + size)))),
                "pageNo", no, "pageSize", size, "total", items.size());
    }

    private static String date(long time, String tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        return f.format(new Date(time));
    }

    // ms of a "yyyy-MM-dd HH:mm" in the zone; 0 for an unlimited key's missing time
    private static long time(String text, String tz) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        return text == null ? 0 : f.parse(text).getTime();
    }

    private static Set<String> ids(JSONArray a) {
        Set<String> set = new HashSet<>();
        if (a != null) {
            for (Object o : a) {
                set.add(String.valueOf(o));
            }
        }
        return set;
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            list.add(a.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o, String drop) {
        JSONObject c = obj();
        c.putAll(o);
        c.remove(drop);
        return c;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
    }

    // AES/ECB/PKCS5 under the request's rdKey (sent as Base64 of its 16 bytes), Base64 text
    private static String enc(String text, JSONObject p) throws Exception {
        String rdKey = p.getString("rdKey");
        if (rdKey == null) {
            throw new Fail("DATA_ENCRYPT_ERROR");
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(rdKey), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
    }
}
