/*
 * Encrypts and decrypts byte arrays with XXTEA-style rounds over 32-bit words and a static key,
 * returning the result as hex. encrypt can XOR a per-message byte into the key and is used by
 * ChunkedPayload; decrypt uses the key as stored. Both pad a key shorter than four words with zero
 * words and skip the rounds when the data yields fewer than two words.
 */
package app.lock.protocol;

import app.lock.codec.AppUtil;

public final class XxteaCodec {
    /**
     * Round constant: sum grows by it each encrypt round and shrinks by it each decrypt round.
     */
    private static final int DELTA = -1640531527;
    public static byte[] key = new byte[]{};

    /**
     * Reads words with bytesToInts(..., false) and writes with intsToBytes(..., true), the
     * opposite flags from encrypt. With n+1 words the round count is 52/(n+1)+6, so sum starts at
     * that count times DELTA and falls to zero; four words give 52/4+6 = 19 rounds, each walking
     * from the last word down to the first.
     */
    public static String decrypt(byte[] data) {
        byte[] keyBytes = key;
        byte[] keyNew = new byte[keyBytes.length];
        for (int i = 0; i < keyBytes.length; i++) {
            keyNew[i] = (byte) (keyBytes[i] ^ 0);
        }
        if (data.length != 0) {
            int[] intData = AppUtil.bytesToInts(data, false);
            int[] intKey = AppUtil.bytesToInts(keyBytes, false);
            int n = intData.length - 1;
            if (n > 0) {
                if (intKey.length < 4) {
                    int[] keyNew1 = new int[4];
                    System.arraycopy(intKey, 0, keyNew1, 0, intKey.length);
                    intKey = keyNew1;
                }
                int y = intData[0];
                for (int sum = (52 / (n + 1) + 6) * DELTA; sum != 0; sum -= DELTA) {
                    int e = sum >>> 2 & 3;
                    int p;
                    int prev;
                    for (p = n; p > 0; p = prev) {
                        prev = p - 1;
                        int z = intData[prev];
                        y = intData[p]
                                - ((y ^ sum) + (z ^ intKey[p & 3 ^ e]) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4));
                        intData[p] = y;
                    }
                    int z = intData[n];
                    y = intData[0] - ((y ^ sum) + (intKey[e ^ p & 3] ^ z) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4));
                    intData[0] = y;
                }
            }
            data = AppUtil.intsToBytes(intData, true);
        }
        return AppUtil.bytesToHex(data);
    }

    // The key is XORed with the message's nonce byte unless that byte is zero
    public static String encrypt(byte[] data, byte sendNum) {
        byte[] keyNew = key;
        byte[] xoredKey = new byte[keyNew.length];
        for (int i = 0; i < keyNew.length; i++) {
            xoredKey[i] = (byte) (keyNew[i] ^ sendNum);
        }
        if (sendNum != 0)
            keyNew = xoredKey;
        if (data.length != 0) {
            // With n+1 words this runs 52/(n+1)+6 rounds, each adding DELTA to sum and updating
            // words from first to last, so three words give 52/3+6 = 23 rounds; e picks key words
            // from bits 2 and 3 of sum, mixed with the word index.
            int[] xxteaEncrypt = AppUtil.bytesToInts(data, true);
            int[] xTeakey = AppUtil.bytesToInts(keyNew, false);
            int n = xxteaEncrypt.length - 1;
            if (n > 0) {
                if (xTeakey.length < 4) {
                    int[] tmpKey = new int[4];
                    System.arraycopy(xTeakey, 0, tmpKey, 0, xTeakey.length);
                    xTeakey = tmpKey;
                }
                int z = xxteaEncrypt[n];
                int q = 52 / (n + 1) + 6;
                int sum = 0;
                while (true) {
                    int q2 = q - 1;
                    if (q <= 0)
                        break;
                    sum += DELTA;
                    int e = sum >>> 2 & 3;
                    int i;
                    int next;
                    for (i = 0; i < n; i = next) {
                        next = i + 1;
                        int y = xxteaEncrypt[next];
                        int current = xxteaEncrypt[i];
                        z = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ xTeakey[i & 3 ^ e])) + current;
                        xxteaEncrypt[i] = z;
                    }
                    int y = xxteaEncrypt[0];
                    int current = xxteaEncrypt[n];
                    // The last word wraps around, taking the already updated first word as its
                    // neighbour; i equals n here after the inner loop.
                    z = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ xTeakey[e ^ i & 3])) + current;
                    xxteaEncrypt[n] = z;
                    q = q2;
                }
            }
            data = AppUtil.intsToBytes(xxteaEncrypt, false);
        }
        return AppUtil.bytesToHex(data);
    }
}
