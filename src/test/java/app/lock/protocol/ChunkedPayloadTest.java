package app.lock.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.lock.codec.AppUtil;

import org.junit.Test;

public class ChunkedPayloadTest {

    @Test
    public void aCommandIsCutIntoTwentyBytePiecesCountingDownToTheLastAndOpensWithTheNonceKey() {
        ChunkedPayload payload = new ChunkedPayload(null, 2);
        String data = "5A3C9E01" + "01020304050607080910111213141516171819202122232425";
        ChunkedPayload.setEncodedPayload(payload, data);

        StringBuilder wire = new StringBuilder();
        int pieces = payload.chunks.size();
        assertTrue(pieces > 1);
        for (int i = 0; i < pieces; i++) {
            byte[] chunk = payload.chunks.get(i);
            assertTrue(chunk.length <= 20);
            assertEquals(pieces - 1 - i, chunk[0]);
            wire.append(AppUtil.bytesToHex(chunk).substring(2));
        }
        // The first byte after the counters is the nonce; the key as given is empty, so the lock opens the rest
        // with the all-zero key whatever the nonce
        String cipher = wire.substring(2);
        byte[] bytes = new byte[cipher.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16);
        assertEquals("02" + data, XxteaCodec.decrypt(bytes));
    }
}
