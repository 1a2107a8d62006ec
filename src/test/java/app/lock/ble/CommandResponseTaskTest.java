/*
 * Feeds hand-built lock reply frames straight to CommandResponseTask on the test thread and reads
 * what the pending unlock callback was told. The helper resets the shared singletons before each
 * frame, so one answer cannot leak into the next. The cases are a full success, a refusal, a
 * too-short reply, and frames damaged at the end or cut short.
 */
package app.lock.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import app.lock.callback.TripleIntCallback;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.entity.LockError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** How a lock's reply to the unlock reaches the pending callback. */
@RunWith(RobolectricTestRunner.class)
public class CommandResponseTaskTest {

    // The outcome the pending unlock callback gets for a frame: the error, or battery and record id
    private static String answer(byte[] frame) {
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        state.extendedDevice = new ExtendedBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:30:01"));
        // The callback manager and the command handler are singletons shared by every frame in the
        // test, so old callbacks are cleared and the listener is set again each time.
        CallbackManager.getInstance().callbacks.clear();
        CallbackManager.getInstance().listener = LockCommandHandler.InstanceHolder.instance;
        LockCommandHandler.InstanceHolder.instance.address = "";
        // A one-element array lets the anonymous callback write the outcome. "none" stays only if
        // the callback is never called.
        final String[] outcome = {"none"};
        CallbackManager.getInstance().addCallback(4, new TripleIntCallback() {
            public void onError(LockError error) {
                outcome[0] = error.name();
            }

            public void onTriple(int type, int battery, int recordId) {
                outcome[0] = battery + "/" + recordId;
            }
        });
        // run is called directly, not on a thread, so the outcome is set by the time it returns.
        new CommandResponseTask(state, frame).run();
        return outcome[0];
    }

    // A 'T' reply of a type 6 lock
    private static byte[] reply(int... data) {
        // build turns the lock type, command and data into a complete frame as the lock would send
        // it.
        CommandPacket packet = new CommandPacket(6);
        packet.command = 84;
        packet.data = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            packet.data[i] = (byte) data[i];
        return packet.build();
    }

    @Test
    public void theUnlockReplyGivesBatteryAndRecordOrTheLocksErrorAndABrokenFrameIsACrcError() {
        assertEquals("80/7", answer(reply(71, 1, 80, 0, 0, 39, 17, 0, 0, 0, 7, 26, 12, 16, 9, 30, 0)));
        assertEquals("KEY_INVALID", answer(reply(71, 0, 5)));
        // A reply holding only its first data byte is reported as a CRC error, not as a refusal.
        assertEquals("LOCK_CRC_CHECK_ERROR", answer(reply(71)));
        byte[] broken = reply(71, 1, 80, 0, 0, 39, 17, 0, 0, 0, 7, 26, 12, 16, 9, 30, 0);
        // Flipping the low bit of the last byte must be caught, and so must dropping the last
        // three bytes.
        broken[broken.length - 1] ^= 1;
        assertEquals("LOCK_CRC_CHECK_ERROR", answer(broken));
        byte[] cut = reply(71, 1, 80, 0, 0, 39, 17, 0, 0, 0, 7, 26, 12, 16, 9, 30, 0);
        assertEquals("LOCK_CRC_CHECK_ERROR", answer(Arrays.copyOf(cut, cut.length - 3)));
    }
}
