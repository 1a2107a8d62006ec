/*
 * Builds RequestTask objects for two actions, filling the maps that publishRequest later repacks
 * and sends.
 */
package app.net.api;

import app.lock.util.StringHelper;
import app.util.ActivityUtils;

import com.drasalin.elock.main.net.Action;

import java.util.HashMap;

public final class RequestFactory extends ApiRequestBase {

    /**
     * No response key is generated here, so the task's rdKey is null.
     */
    public RequestTask createSendSmsRequest(ApiResultHandler callback, int requestCode, String type, String userName, String areaCode) {
        HashMap input = StringHelper.newPairMap("userName", userName, "type", type);
        input.put("areaCode", areaCode);
        return new RequestTask(callback, Action.SEND_SMS, input, null, requestCode);
    }

    public RequestTask createSetLockRequest(ApiResultHandler callback, int requestCode, String lockId, String address, String timeZone, Object tuyaDeviceId, Object tuyaPid) {
        // The raw key stays in the task to decrypt the reply, and only its ActivityUtils.hash
        // value is sent. The optional device ids are added only when non-null, converted to
        // strings.
        String rdKey = generateRandomString();
        HashMap upParams = StringHelper.newSingleMap("equipmentId", lockId);
        upParams.put("type", 0);
        upParams.put("timezone", timeZone);
        upParams.put("equipmentAddress", address);
        upParams.put("rdKey", ActivityUtils.hash(rdKey));
        if (null != tuyaDeviceId) {
            upParams.put("tuyaDeviceId", tuyaDeviceId.toString());
        }
        if (null != tuyaPid) {
            upParams.put("tuyaPid", tuyaPid.toString());
        }
        return new RequestTask(callback, Action.SET_LOCK_1, upParams, rdKey, requestCode);
    }
}
