/*
 * Exercises LockResponseHandler with a shadow GATT linked to a named lock, feeding it
 * notifications and collecting the callback events as text. A command counts as pending while a
 * delayed handler message with its number is queued, and replies are delivered only to pending
 * commands. Refusal statuses become negative codes, two seconds of silence becomes a timeout, and
 * multi-piece record lists are joined. The last test links a lock of another name, whose replies
 * come as plain FF04 frames.
 */
package app.lock.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import app.ble.model.ResponseRecord;
import app.bluetooth.lock.LockCallback;
import app.lock.codec.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class LockResponseHandlerTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * A fresh handler for each test instance, built on the Robolectric application.
     */
    private final LockResponseHandler ble = new LockResponseHandler(RuntimeEnvironment.getApplication());

    // linked to a lock of this name; the screens hear the replies under their own names
    private void link(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09");
        shadowOf(device).setName(name);
        ble.gattManager.gatt = ShadowBluetoothGatt.newInstance(device);
        ble.callback = new LockCallback() {
            @Override
            public void onUnlockResult(int result) {
                heard.add("open " + result);
            }

            @Override
            public void onQueryLockDetails(int result, String id, Float volts, String model, Integer state) {
                heard.add("details " + result + " " + id + " " + volts + " " + model);
            }

            @Override
            public void onQueryUnlockRecord(int result, List<ResponseRecord> records) {
                heard.add("records " + result + " " + (records == null ? null : records.size()));
            }
        };
    }

    private void sent(int command) {
        // Queues the command's timeout message two seconds out, which makes the command pending.
        // The tests expect the handler to remove this message when the reply comes.
        ble.gattManager.handler.sendEmptyMessageDelayed(command, 2000);
    }

    // as the lock answers: 00, then XXTEA of command, status and data with the key as it is
    private void reply(String plain) {
        notification("00" + XxteaCodec.encrypt(AppUtil.hexToBytes(plain), (byte) 0));
    }

    private void notification(String hex) {
        LockResponseHandler.handleNotification(ble, AppUtil.hexToBytes(hex));
    }

    @Test
    public void aReplyGoesToTheEventOfItsCommandOnlyWhileThatCommandIsPending() {
        link("BTL-C00002");
        // Nothing is pending yet, so this reply must be dropped without an event.
        reply("0200");
        assertEquals(0, heard.size());
        sent(2);
        sent(4);
        reply("0200");
        // With two commands pending at once, each reply reaches its own command's event, in
        // arrival order.
        reply("0400" + "3C9E02" + "35" + "42544C2D4330");
        assertEquals(List.of("open 0", "details 0 3C9E02 5.3 42544C2D4330"), heard);
        // Answered commands lose their timeout messages, so neither can fire a timeout later.
        assertFalse(ble.gattManager.handler.hasMessages(2) || ble.gattManager.handler.hasMessages(4));
    }

    @Test
    public void theLocksRefusalsAndSilenceBecomeTheAppsCodesAndMessages() {
        link("BTL-C00002");
        // Each status is sent right after marking the unlock pending, and each maps to one code,
        // in the order asserted below.
        for (String status : new String[]{"04", "05", "06", "07", "12", "15", "09"}) {
            sent(2);
            reply("02" + status);
        }
        sent(2);
        // The last unlock gets no reply, and advancing the main looper two seconds fires its
        // timeout, heard as -2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("open -17", "open -19", "open -20", "open -21", "open -22", "open -25", "open -1", "open -2"), heard);

        String[] shown = {"This key is no longer valid", "This key has expired", "This key is not valid at this time", "The lock did not answer in time"};
        int[] codes = {-17, -19, -21, -2};
        for (int i = 0; i < codes.length; i++) {
            // showErrorMessage turns a code into text shown in a toast, and AppRunner.toast reads
            // that toast back.
            ble.callback.showErrorMessage(codes[i]);
            assertEquals(shown[i], AppRunner.toast());
        }
    }

    @Test
    public void listRecordsAreJoinedFromPiecesCountingDownToTheLast() {
        link("BTL-C00002");
        sent(11);
        reply("0B00");
        // Each piece starts with a countdown byte. Here 01 and then 00 join into two ten-byte
        // records that are split across the pieces.
        notification("01" + "04000000002612161752" + "040000000026121617");
        notification("00" + "53");
        sent(11);
        reply("0B00");
        // This run starts at 02 and jumps straight to 00, and the test expects -4 even though the
        // bytes would make two whole records.
        notification("02" + "04000000002612161752");
        notification("00" + "04000000002612161753");
        assertEquals(List.of("records 0 null", "records 1 2", "records 0 null", "records -4 null"), heard);
    }

    @Test
    public void aKrLockAnswersInPlainFf04FramesWithItsResultAtByteNine() {
        // Linking a lock of this other name switches the replies to plain FF04 frames.
        link("MWHS00004");
        sent(2);
        notification("FF040B030100000000010101" + "13" + "03");
        sent(2);
        notification("FF040B030100000000000000" + "10" + "03");
        // Each plain frame yields a details event and then an unlock event.
        assertEquals(List.of("details 0  1.0 ", "open 0", "details 0  1.0 ", "open 1"), heard);
    }
}
