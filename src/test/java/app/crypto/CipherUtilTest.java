/*
 * Checks end to end, against a local server, that the login reply's sealed data opens with the
 * random key whose hash the request sent. Under any other random key, decryption fails with
 * IllegalStateException.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.lock.codec.AppUtil;
import app.net.api.ApiRequestBase;
import app.util.ActivityUtils;

import com.alibaba.fastjson.JSON;

import lockcloud.LockCloudServer;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class CipherUtilTest {

    @Test
    public void theServersReplyOpensWithTheKeyThatHashCarriedAndWithNoOther() throws Exception {
        LockCloudServer server = new LockCloudServer();
        server.start();
        try {
            String key = ApiRequestBase.generateRandomString();
            Map<String, Object> form = new HashMap<>();
            form.put("userName", "alice@example.com");
            form.put("areaCode", "1");
            form.put("password", "mail1234");
            // Only the hash of the key goes into the form. The key itself stays with the client
            // for decrypting.
            form.put("rdKey", ActivityUtils.hash(key));
            String reply = AppUtil.httpRequest(server.baseUrl() + "btl-1.0v/api/user/login", "POST", form);
            // The sealed text sits under data.data in the JSON reply.
            String sealed = JSON.parseObject(reply).getJSONObject("data").getString("data");
            assertEquals("lc10003", JSON.parseObject(CipherUtil.decrypt(sealed, key)).getString("tuyaUid"));
            assertThrows(IllegalStateException.class, () -> CipherUtil.decrypt(sealed, ApiRequestBase.generateRandomString()));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
