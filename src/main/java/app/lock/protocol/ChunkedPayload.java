/*
 * Holds one outgoing lock command as byte chunks ready for GATT writes, together with its command
 * id and a response timeout in milliseconds. setEncodedPayload prepends the id, encrypts with
 * XxteaCodec under a random byte and splits the hex into counted pieces, while setPlainPayload
 * passes the hex unchanged as a single chunk. GattManager.process then writes the chunks in list
 * order and arms its timeout from commandId and timeout.
 */
package app.lock.protocol;

import app.lock.codec.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.security.SecureRandom;

public final class ChunkedPayload {
    public int commandId;
    public long timeout = 2000;
    public List<byte[]> chunks;

    public static void setEncodedPayload(ChunkedPayload chunkedPayload, String str) {
        StringBuilder stringBuilder = new StringBuilder();
        // A commandId of 0 adds no prefix, so the payload hex is encrypted as given.
        stringBuilder.append(chunkedPayload.commandId == 0 ? "" : AppUtil.intToHex(chunkedPayload.commandId));
        str = stringBuilder.append(str).toString();
        LockResponseHandler lockResponseHandler = LockResponseHandler.instance;
        int nextInt = new SecureRandom().nextInt(256);
        CharSequence encrypt = XxteaCodec.encrypt(AppUtil.hexToBytes(str), (byte) nextInt);
        // The random byte both varies the key inside encrypt and is sent in clear as the leading
        // hex ahead of the ciphertext.
        str = AppUtil.intToHex(nextInt) + encrypt;
        List arrayList = new ArrayList();
        // Split into 38-char pieces, each prefixed with the number of pieces still to follow
        int length = (str.length() % 38 == 0 ? 0 : 1) + (str.length() / 38);
        for (int i = 0; i < length; i++) {
            StringBuilder stringBuilder2 = new StringBuilder(AppUtil.intToHex((length - i) - 1));
            if (i == length - 1) {
                stringBuilder2.append(str.substring(i * 38, str.length()));
            } else {
                stringBuilder2.append(str.substring(i * 38, (i + 1) * 38));
            }
            arrayList.add(AppUtil.hexToBytes(stringBuilder2.toString()));
        }
        chunkedPayload.chunks = arrayList;
    }

    public ChunkedPayload(LockResponseHandler lockResponseHandler, int i) {
        this.commandId = i;
    }

    /**
     * No encryption and no counter prefix: the whole hex becomes one chunk.
     */
    public static void setPlainPayload(ChunkedPayload chunkedPayload, String str) {
        List arrayList = new ArrayList();
        arrayList.add(AppUtil.hexToBytes(str));
        chunkedPayload.chunks = arrayList;
    }

    @Override
    public final String toString() {
        String str = "";
        for (byte[] chunk : this.chunks) {
            str = new StringBuilder(str).append(AppUtil.bytesToHex(chunk)).toString();
        }
        return str;
    }
}
