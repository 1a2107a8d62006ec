/*
 * Turns a raw API response into a result for an ApiResultHandler. dispatchResponse reads the
 * common envelope into a ResponseWrapper. A null payload is reported as a network error and a
 * failed envelope passes its message to handleError; otherwise a parser is chosen by the action's
 * ordinal. Parsers may decrypt data with the request's rdKey, build model objects or lists, or
 * pass the data through. One branch also stores device lists in SessionManager before onResult is
 * called. Exceptions are not caught here and surface in publishRequest.
 */
package app.net.api;

import app.account.SessionManager;
import app.account.model.AccountBean;
import app.crypto.CipherUtil;
import app.device.model.EKeyInfo;
import app.device.model.EKeyLog;
import app.device.model.KeyInfo;
import app.device.model.UploadInfo;
import app.device.model.UsageSummary;
import app.device.model.UserDeviceBean;
import app.main.feature.sendkey.model.SubDeviceBean;
import app.util.ActivityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResponseParser extends ApiRequestBase {


    /**
     * The envelope's data field is kept as a string, so a nested JSON object or array arrives as
     * JSON text for the branch parsers to parse again.
     */
    public static class ResponseWrapper {
        public boolean success;
        public String message;
        public String data;

        public ResponseWrapper(String payload) {
            JSONObject obj = JSON.parseObject(payload);
            // getBoolean returns a boxed value, so a missing success field makes the unboxing
            // throw, which publishRequest reports as DATA_ERROR.
            this.success = obj.getBoolean("success");
            this.message = obj.getString("message");
            obj.getString("code");
            this.data = obj.getString("data");
        }
    }

    /**
     * rdKey must be the key the request was built with, because the encrypted branches decrypt
     * with it; requestCode is only passed back to the callback.
     */
    public static void dispatchResponse(ApiResultHandler callback, Action action, String payload, String rdKey, int requestCode) {
        if (payload == null) {
            callback.showNetworkError(requestCode);
            return;
        }

        ResponseWrapper resWrapper = new ResponseWrapper(payload);
        JSON.toJSONString(resWrapper);

        if (resWrapper.success) {
            String data = resWrapper.data;
            Object out = null;

            // A successful envelope without data skips parsing and delivers null. Branches are
            // keyed by Action.ordinal(), so inserting or reordering Action constants changes which
            // parser runs. Ordinals not listed fall to default and also deliver null.
            if (data != null) {
                // 按 Action 的序号分发解析
                switch (action.ordinal()) {
                    case 0:
                        // The data field holds its own nested data string encrypted with rdKey;
                        // the decrypted JSON fills an AccountBean, with the app id read from the
                        // key uerAppID.
                        JSONObject parse1 = JSON.parseObject(data);
                        String encryptedData = parse1.getString("data");
                        JSONObject object = JSON.parseObject(CipherUtil.decrypt(encryptedData, rdKey));
                        out = new AccountBean();
                        ((AccountBean) out).token = object.getString("token");
                        ((AccountBean) out).appId = object.getString("uerAppID");
                        ((AccountBean) out).tuyaCode = object.getString("tuyaCode");
                        ((AccountBean) out).tuyaUid = object.getString("tuyaUid");
                        ((AccountBean) out).tuyaPassword = object.getString("tuyaPassword");
                        ((AccountBean) out).tuyaAccountKey = object.getString("tuyaAccountKey");
                        // The icon URL is copied only when its key is present; otherwise the bean
                        // keeps its default.
                        if (object.containsKey("tuyaIconUrl")) {
                            ((AccountBean) out).tuyaIconUrl = object.getString("tuyaIconUrl");
                        }
                        break;
                    case 39:
                    case 41:
                        // These ordinals deliver the parsed JSONObject itself.
                        out = JSON.parseObject(data);
                        break;
                    case 6:
                    case 28:
                    case 31:
                        // These ordinals deliver the decrypted data string without further
                        // parsing.
                        out = CipherUtil.decrypt(data, rdKey);
                        break;
                    case 33:
                        JSONObject object1 = JSON.parseObject(data);
                        object1.getString("url");
                        UploadInfo upgradeInfo = new UploadInfo();
                        upgradeInfo.name = object1.getString("rom");
                        upgradeInfo.version = object1.getString("version");
                        upgradeInfo.downloadUrl = object1.getString("url");
                        // The local file name is ActivityUtils.md5 of version followed by rom,
                        // plus .temp, so the same version and rom always give the same name; for
                        // example, version 2 and rom a hash the text 2a.
                        upgradeInfo.fileName = ActivityUtils.md5(object1.getString("version") + object1.getString("rom")) + ".temp";
                        out = upgradeInfo;
                        break;
                    case 35:
                        JSONObject object2 = JSON.parseObject(data);
                        // lockId is unboxed into an int here and keyId when the array is built, so
                        // a missing value for either throws.
                        int lockId = object2.getInteger("lockId");
                        Integer keyId = object2.getInteger("keyId");
                        out = new int[]{lockId, keyId};
                        break;
                    case 40:
                        // Delivers the keyboardPwd value as whatever type the JSON parser
                        // produced, or null when it is absent.
                        out = JSON.parseObject(data).get("keyboardPwd");
                        break;
                    case 10:
                        // Each array element becomes one EKeyLog, in array order. userEkeyId,
                        // startTime and endTime are unboxed into primitives, so an element missing
                        // any of them throws and aborts the whole list.
                        JSONArray array = JSON.parseArray(data);
                        ArrayList<EKeyLog> list = new ArrayList<>();
                        for (int i = 0; i < array.size(); i++) {
                            EKeyLog keyLog = new EKeyLog();
                            JSONObject jsonObject = JSON.parseObject(array.getString(i));

                            keyLog.a = jsonObject.getInteger("type");
                            keyLog.b = jsonObject.getString("equipmentId");
                            keyLog.c = jsonObject.getString("userName");
                            int userEkeyId = jsonObject.getInteger("userEkeyId");
                            keyLog.d = userEkeyId;
                            String useState = jsonObject.getString("useState");
                            keyLog.e = useState;
                            Integer isShareable = jsonObject.getInteger("isShareable");
                            keyLog.f = isShareable;
                            Integer isCopy = jsonObject.getInteger("isCopy");
                            keyLog.g = isCopy;
                            long startTime = jsonObject.getLong("startTime");
                            keyLog.h = startTime;
                            long endTime = jsonObject.getLong("endTime");
                            keyLog.i = endTime;
                            String s = jsonObject.getString("st1");
                            keyLog.j = s;
                            String s1 = jsonObject.getString("et1");
                            keyLog.k = s1;
                            String s2 = jsonObject.getString("st2");
                            keyLog.l = s2;
                            String s3 = jsonObject.getString("et2");
                            keyLog.m = s3;

                            list.add(keyLog);
                        }

                        out = list;
                        break;
                    case 16:
                        // Builds one UsageSummary per array element, in array order.
                        out = new ArrayList();
                        JSONArray array2 = JSON.parseArray(data);
                        for (int i = 0; i < array2.size(); i++) {
                            UsageSummary summary = new UsageSummary();
                            JSONObject object3 = JSON.parseObject(array2.getString(i));

                            Long aLong = object3.getLong("unlockTime");
                            summary.timestamp = aLong;
                            String userName = object3.getString("userName");
                            summary.label = userName;
                            //经纬度
                            if (object3.get("lat") != null) {
                                // Coordinates pass through toString into BigDecimal, so the
                                // decimal digits are kept as received; each is set only when
                                // present.
                                BigDecimal lat = new BigDecimal(object3.get("lat").toString());
                                summary.total = lat;
                            }
                            if (object3.get("lon") != null) {
                                BigDecimal lon = new BigDecimal(object3.get("lon").toString());
                                summary.amount = lon;
                            }
                            Integer i1 = object3.getInteger("operationType");
                            summary.count = i1;
                            object3.getInteger("state");
                            Integer type = object3.getInteger("type");
                            summary.status = type;

                            ((ArrayList) out).add(summary);
                        }
                        break;
                    case 26:
                    case 29:
                        // The whole data string is decrypted with rdKey first and must yield a
                        // JSON array; each element is delivered in its string form.
                        JSONArray jsonArray = JSON.parseArray(CipherUtil.decrypt(data, rdKey));
                        out = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            ((ArrayList) out).add(jsonArray.getString(i));
                        }
                        break;
                    case 12:
                    case 13:
                        // 原样返回 data
                        out = data;
                        break;
                    case 14:
                        // The nested data field is decrypted with rdKey. Each of the four arrays
                        // below is optional, and a missing one leaves its list empty rather than
                        // null.
                        JSONObject dataObj = JSON.parseObject(CipherUtil.decrypt(JSON.parseObject(data).getString("data"), rdKey));
                        dataObj.toString();

                        Map<String, Object> result = new HashMap<>();
                        ArrayList<KeyInfo> eKeyList = new ArrayList<>();
                        ArrayList<UserDeviceBean> userKeyList = new ArrayList<>();
                        ArrayList<SubDeviceBean> ttlockList = new ArrayList<>();
                        if (dataObj.containsKey("eKey")) {
                            JSONArray jArray = dataObj.getJSONArray("eKey");
                            for (int i = 0; i < jArray.size(); i++) {
                                // Entries are created as EKeyInfo but held as KeyInfo; a blank
                                // name falls back to the equipmentId.
                                KeyInfo key = new EKeyInfo();
                                JSONObject keyJson = jArray.getJSONObject(i);
                                key.a = keyJson.getString("equipmentId");
                                key.c = keyJson.getString("equipmentControlId");
                                key.d = ActivityUtils.isBlank(keyJson.getString("name")) ? keyJson.getString("equipmentId") : keyJson.getString("name");
                                key.b = keyJson.getString("lockEkeyId");
                                key.e = keyJson.getString("timezone");
                                key.f = keyJson.getString("equipmentAddress");
                                key.g = keyJson.getString("networkId");
                                key.h = keyJson.getString("tuyaDeviceId");
                                key.i = keyJson.getString("tuyaPid");
                                eKeyList.add(key);
                            }
                        }
                        if (dataObj.containsKey("userEKey")) {
                            JSONArray jArray = dataObj.getJSONArray("userEKey");
                            for (int i = 0; i < jArray.size(); i++) {
                                UserDeviceBean key = new UserDeviceBean();
                                JSONObject keyJson = jArray.getJSONObject(i);
                                key.a = keyJson.getString("equipmentId");
                                key.c = keyJson.getString("equipmentControlId");
                                // Same fallback as the eKey entries, using nickname in place of
                                // name.
                                key.d = ActivityUtils.isBlank(keyJson.getString("nickname")) ? keyJson.getString("equipmentId") : keyJson.getString("nickname");
                                key.b = keyJson.getString("userEkeyId");
                                key.j = keyJson.getInteger("type");
                                key.k = keyJson.getString("useState");
                                key.l = keyJson.getString("startTime");
                                key.m = keyJson.getString("endTime");
                                key.n = keyJson.getString("st1");
                                key.o = keyJson.getString("st2");
                                key.p = keyJson.getString("et1");
                                key.q = keyJson.getString("et2");
                                key.r = keyJson.getInteger("isShareable");
                                key.s = keyJson.getInteger("isCopy");
                                key.e = keyJson.getString("timezone");
                                key.f = keyJson.getString("equipmentAddress");
                                key.h = keyJson.getString("tuyaDeviceId");
                                key.i = keyJson.getString("tuyaPid");
                                userKeyList.add(key);
                            }
                        }
                        // The ttlockKey and ttlockUserkey arrays feed one list; the admin flag,
                        // set to true here and false below, is what tells their entries apart.
                        if (dataObj.containsKey("ttlockKey")) {
                            JSONArray jArray = dataObj.getJSONArray("ttlockKey");
                            for (int i = 0; i < jArray.size(); i++) {
                                SubDeviceBean ttKey = new SubDeviceBean();
                                JSONObject ttKeyJson = jArray.getJSONObject(i);
                                ttKey.lockData = ttKeyJson.getString("lockData");
                                ttKey.name = ttKeyJson.getString("lockName");
                                ttKey.mac = ttKeyJson.getString("lockMac");
                                ttKey.alias = ttKeyJson.getString("lockAlias");
                                ttKey.lockId = ttKeyJson.getInteger("lockId");
                                ttKey.keyboardPwdVersion = ttKeyJson.getInteger("keyboardPwdVersion");
                                ttKey.admin = true;
                                // Only these admin entries get a timezone offset; the user-key
                                // branch sets start and end dates instead.
                                ttKey.timezoneOffset = ttKeyJson.getLong("timezoneRawOffset");
                                ttlockList.add(ttKey);
                            }
                        }
                        if (dataObj.containsKey("ttlockUserkey")) {
                            JSONArray jArray = dataObj.getJSONArray("ttlockUserkey");
                            for (int i = 0; i < jArray.size(); i++) {
                                SubDeviceBean ttKey = new SubDeviceBean();
                                JSONObject ttKeyJson = jArray.getJSONObject(i);
                                ttKey.lockData = ttKeyJson.getString("lockData");
                                ttKey.name = ttKeyJson.getString("lockName");
                                ttKey.mac = ttKeyJson.getString("lockMac");
                                ttKey.alias = ttKeyJson.getString("lockAlias");
                                ttKey.lockId = ttKeyJson.getInteger("lockId");
                                ttKey.keyboardPwdVersion = ttKeyJson.getInteger("keyboardPwdVersion");
                                ttKey.endDate = ttKeyJson.getLong("endDate");
                                ttKey.startDate = ttKeyJson.getLong("startDate");
                                ttKey.admin = false;
                                ttlockList.add(ttKey);
                            }
                        }

                        // The map is filled after being assigned to out, but it is the same
                        // object, so the callback still sees all three lists under the keys 0, 1
                        // and 2.
                        out = result;
                        result.put("0", eKeyList);
                        result.put("1", userKeyList);
                        result.put("2", ttlockList);
                        // The lists reach SessionManager before onResult runs, so the session is
                        // updated even if the callback later fails.
                        SessionManager.updateDeviceLists(result);
                        break;
                    default:
                        break;
                }
            }

            callback.onResult(requestCode, out);

        } else {
            // On a failed envelope, the server message is passed as the error code that
            // getErrorMessageRes maps.
            callback.handleError(requestCode, resWrapper.message);
        }
    }


}
