/*
 * Converts between bytes, packed little-endian words, hex text and numbers for the lock protocol,
 * and adds small helpers around that work: form-encoded HTTP calls, queuing unlock records in
 * per-account SharedPreferences, random digit strings, feature-bit tests, and two CommandSender
 * wrappers that push init passcodes and a query to the lock. Most helpers keep no state; the
 * shared state is one SecureRandom and the preferences file, whose name needs
 * SessionManager.currentUser to be set.
 */
package app.lock.codec;

import android.content.Context;
import android.util.Base64;

import app.account.SessionManager;
import app.lock.ble.BleGlobalState;
import app.lock.ble.CommandSender;

import com.base.main.sys.BaseApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte and hex helpers of the lock protocol.
 */
public class AppUtil {

    // Packs bytes into little-endian words; with includeLength the byte count follows as one more word
    public static int[] bytesToInts(byte[] data, boolean includeLength) {
        // Rounds up to whole words: 5 bytes give n = 2, so with includeLength the array is 3 long
        // and its last word holds 5.
        int n = (data.length & 3) == 0 ? data.length >>> 2 : (data.length >>> 2) + 1;
        int[] result = new int[includeLength ? n + 1 : n];
        if (includeLength)
            result[n] = data.length;
        for (int i = 0; i < data.length; i++)
            result[i >>> 2] |= (0xFF & data[i]) << ((i & 3) << 3);
        return result;
    }

    // Unpacks little-endian words; with includeLength the last word gives the byte count
    public static byte[] intsToBytes(int[] data, boolean includeLength) {
        int n = data.length << 2;
        if (includeLength) {
            // Needs at least one word when includeLength is set; the count is checked against four
            // bytes per word of the whole array, else null comes back.
            int m = data[data.length - 1];
            if (m > n || m < 0)
                return null;
            n = m;
        }
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++)
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        return result;
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // An odd-length string loses its last character; a non-hex pair throws
        // NumberFormatException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    // Unsigned byte values of a hex string
    public static int[] hexToIntArray(String hex) {
        byte[] data = hexToBytes(hex);
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = data[i] & 0xFF;
        return result;
    }

    public static String intToHex(int value) {
        // Values above 255 give more digits and negatives give eight, e.g. -1 becomes FFFFFFFF.
        return String.format("%02X", value);
    }

    public static String padLeftZeros(String str, int length) {
        StringBuilder sb = new StringBuilder();
        // A string already at or past the length comes back unchanged.
        for (int i = str.length(); i < length; i++)
            sb.append('0');
        return sb.append(str).toString();
    }

    // Sum of the bytes of a hex string, modulo 256
    public static byte hexSum(String hex) {
        int sum = 0;
        for (int b : hexToIntArray(hex))
            sum += b;
        // The cast keeps the low 8 bits: 01 02 FF sums to 258 and returns 2.
        return (byte) sum;
    }

    public static int bytesToInt(byte high, byte low) {
        // High 0x01 and low 0xFF give 511.
        return (high & 0xFF) << 8 | low & 0xFF;
    }

    // One AES block with the key; null when the cipher fails
    public static byte[] aesDecryptBlock(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }

    // Sends the form url-encoded in UTF-8 and returns the response body; null when the request fails
    public static String httpRequest(String url, String method, Map<String, Object> form) {
        try {
            StringBuilder body = new StringBuilder();
            // Pairs join as key=value with &, in the map's iteration order; a null value is sent
            // as the text null.
            for (Map.Entry<String, Object> entry : form.entrySet()) {
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod(method);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // An error status of 400 or above makes getInputStream throw, so such replies end
                // in the null return.
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    byte[] chunk = new byte[1024];
                    for (int n; (n = in.read(chunk)) != -1; )
                        buffer.write(chunk, 0, n);
                } finally {
                    in.close();
                }
                return buffer.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Queues an unlock record for UnlockRecordPoller: key is the time, value "eqId,1" or "eqId,2"
    public static void saveUnlockRecord(String eqId, boolean flag) {
        // The file name depends on the logged-in account, so SessionManager.currentUser must be
        // set; commit writes synchronously.
        BaseApplication.instance.getSharedPreferences("GKLOCK_UNLOCK_RECORD_" + SessionManager.currentUser.account, Context.MODE_PRIVATE)
                .edit().putString(String.valueOf(System.currentTimeMillis()), eqId + "," + (flag ? "1" : "2")).commit();
    }

    public static short bytesToShort(byte[] data) {
        // The cast keeps 16 bits, so FF FE reads as -2.
        return (short) (data[0] << 8 | data[1] & 0xFF);
    }

    // The first 4 bytes, high byte first, as an unsigned number
    public static long bytesToUnsignedInt(byte[] data) {
        // Masking the first byte as a long keeps the result positive: 80 00 00 00 gives
        // 2147483648.
        return (data[0] & 0xFFL) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    }

    public static long bytesToLongLE(byte[] data) {
        long value = 0;
        // Byte 0 is least significant and bytes past the eighth are ignored: 01 02 gives 513.
        for (int i = Math.min(data.length, 8) - 1; i >= 0; i--)
            value = value << 8 | data[i] & 0xFF;
        return value;
    }

    public static long bytesToFingerprintNo(byte[] data) {
        long value = 0;
        // Unlike bytesToLongLE, byte 0 is most significant here: 01 02 gives 258.
        for (int i = 0; i < data.length && i < 8; i++)
            value = value << 8 | data[i] & 0xFF;
        return value;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    // The sum of two numbers as 4 bytes, high byte first
    public static byte[] addToBytes(long a, long b) {
        // The sum is cut to 32 bits: 0xFFFFFFFF plus 1 yields 00 00 00 00.
        return intToBytes((int) (a + b));
    }

    public static String bytesToBracketString(byte[] data) {
        return Arrays.toString(data);
    }

    /**
     * One generator shared by every random-digit call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomDigits(int length) {
        return new String(randomChars(length));
    }

    public static char[] randomChars(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
            chars[i] = (char) ('0' + RANDOM.nextInt(10));
        return chars;
    }

    // The feature bits a lock reports (reply 1)
    public static boolean hasFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    public static boolean supportsChangePasscode(int flags) {
        // Bit 32 is 0x20 and bit 1024 below is 0x400; each test is true when that single bit is
        // set.
        return hasFlag(flags, 32);
    }

    public static boolean supportsRemoteUnlock(int flags) {
        return hasFlag(flags, 1024);
    }

    public static String buildPasscodeJson(Collection<String> passcodes) throws JSONException {
        // Elements appear in the collection's iteration order.
        return new JSONArray(passcodes).toString();
    }

    public static String normalizeMessage(String message) {
        return message == null ? "" : message.trim();
    }

    // Sends the next passcodes of a lock's init, with how many it holds so far
    public static void sendPasswordCommand(int type, String passcodes, int count) {
        // The count is cast to short, so values past 32767 wrap negative; the session key is read
        // from BleGlobalState at call time.
        CommandSender.send(type, 73, BleGlobalState.sessionKey, (short) count, passcodes);
    }

    public static void sendParkingQuery(int type) {
        // Passes null in the position where sendPasswordCommand passes the session key.
        CommandSender.send(type, 87, null);
    }

    // lockData is Base64 of the LockData JSON XORed with the lock's MAC text; "" when it does not decode
    public static String decodeLockData(String lockData, String mac) {
        try {
            byte[] data = Base64.decode(lockData, Base64.DEFAULT);
            byte[] key = mac.getBytes("UTF-8");
            // The MAC text repeats as the XOR key, so with a 17-character MAC byte 17 uses key[0];
            // Base64 or charset failures end in the catch.
            for (int i = 0; i < data.length; i++)
                data[i] ^= key[i % key.length];
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
