package app.lock.codec;

/**
 * Byte and hex helpers of the lock protocol.
 */
public class AppUtil {

    // Packs bytes into little-endian words; with includeLength the byte count follows as one more word
    public static int[] bytesToInts(byte[] data, boolean includeLength) {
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
}
