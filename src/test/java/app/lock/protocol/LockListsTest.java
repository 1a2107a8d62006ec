/*
 * Checks how LockResponseHandler joins the records a lock streams after a fingerprint or card
 * query. Each query marks its command pending, then feeds the encrypted status reply and the plain
 * record pieces. The callback writes every event into heard. One assertion checks the whole
 * sequence: a status event followed by a records event for each query.
 */
package app.lock.protocol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.ble.model.StatusRecord;
import app.ble.model.TextPair;
import app.bluetooth.lock.LockCallback;
import app.lock.codec.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockListsTest {
    private final List<String> heard = new ArrayList<>();
    private final LockResponseHandler ble = new LockResponseHandler(RuntimeEnvironment.getApplication());

    // the lock answers the query (encrypted), then sends its records in plain pieces
    private void query(int command, String status, String... pieces) {
        // The delayed message whose what is the command stands for the pending command. Replies to
        // commands that are not pending are not delivered, as the handler's other test shows.
        ble.gattManager.handler.sendEmptyMessageDelayed(command, 2000);
        // The status reply is the command in hex followed by the status, sealed with XxteaCodec
        // and led by a 00 byte.
        LockResponseHandler.handleNotification(ble, AppUtil.hexToBytes("00" + XxteaCodec.encrypt(AppUtil.hexToBytes(AppUtil.intToHex(command) + status), (byte) 0)));
        for (String piece : pieces)
            LockResponseHandler.handleNotification(ble, AppUtil.hexToBytes(piece));
    }

    @Test
    public void fingerprintsComeInFiveByteRecordsAndCardsInEightByteOnes() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09");
        // The name of the linked device decides how replies are read, so it is set before any
        // reply arrives.
        shadowOf(device).setName("BTL-C00002");
        ble.gattManager.gatt = ShadowBluetoothGatt.newInstance(device);
        ble.callback = new LockCallback() {
            @Override
            public void onQueryFingerprint(int result, List<StatusRecord> records) {
                StringBuilder s = new StringBuilder("fingers " + result);
                for (int i = 0; records != null && i < records.size(); i++)
                    s.append(" ").append(records.get(i).code).append(":").append(records.get(i).message);
                heard.add(s.toString());
            }

            @Override
            public void onQueryCard(int result, List<TextPair> records) {
                StringBuilder s = new StringBuilder("cards " + result);
                for (int i = 0; records != null && i < records.size(); i++)
                    s.append(" ").append(records.get(i).first).append(":").append(records.get(i).second);
                heard.add(s.toString());
            }
        };
        // Fingerprint records are five bytes each, and the second piece completes the record begun
        // at the end of the first. Codes come out in decimal, so 12 is heard as 18 and 0A as 10.
        query(13, "00", "01" + "0130010108" + "1229123120" + "0A", "00" + "31010100");
        // Twelve bytes are no whole number of eight-byte card records, so the callback hears -4
        // instead of a list. Sixteen bytes give two records.
        query(18, "00", "00" + "0A0B0C0D30010108" + "A1B2C3D4");
        query(18, "00", "00" + "0A0B0C0D30010108" + "A1B2C3D429123120");
        // A query with status 03 and no pieces still yields a status event and a records event,
        // with no records.
        query(13, "03");
        assertEquals(List.of("fingers 0", "fingers 1 1:30010108 18:29123120 10:31010100", "cards 0", "cards -4",
                "cards 0", "cards 1 0A0B0C0D:30010108 A1B2C3D4:29123120", "fingers 0", "fingers 1"), heard);
    }
}
