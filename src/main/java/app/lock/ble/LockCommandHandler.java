/*
 * Drives one request at a time against a lock over a GATT connection. connect records the target
 * address, makes this singleton the CallbackManager listener and opens GATT through the shared
 * BleGlobalState under its connectLock. dispatchCommand reads the request code of the single
 * pending callback, arms a 500 ms timeout and turns that code into an outgoing message. Usually
 * this is a LockSession from LockCommander.buildPacket with fixed command fields, sent by
 * CommandSender.sendSession; some codes use a CommandPacket passed to
 * BleGlobalState.dispatchSession or a direct CommandSender call. onError retries the connection
 * once before passing an error to the pending callback.
 */
package app.lock.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.text.TextUtils;

import app.lock.callback.EmptyCallback;
import app.lock.callback.LockErrorCallback;
import app.lock.codec.AppUtil;
import lock.model.LockInfo;
import lock.model.LockSession;
import util.DebugLog;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.device.TTDevice;
import com.ttlock.bl.sdk.device.WirelessKeypad;
import com.ttlock.bl.sdk.entity.LockData;
import com.ttlock.bl.sdk.entity.LockError;

public class LockCommandHandler implements EmptyCallback {

    /**
     * Holds the target of the last connect call; onError empties it after its one reconnect, so a
     * second error is passed on instead of being retried.
     */
    public String address;
    /**
     * Created with the Looper of the thread that first loads InstanceHolder, so that thread must
     * have one; it runs timeoutTask.
     */
    public Handler handler = new Handler();
    // Reports a data format error to the pending callback.
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // takeCallback also clears the store, so the request stops being pending; when nothing
            // is pending this does nothing.
            LockErrorCallback cb = CallbackManager.getInstance().takeCallback();
            if (cb != null) {
                cb.onError(LockError.DATA_FORMAT_ERROR);
            }
        }
    };
    /**
     * Builds the base LockSession for each request and sends the requests that need more than
     * fixed fields.
     */
    public LockCommander commandFactory = new LockCommander();
    /**
     * Holds the arguments for the pending code; every case except 2 and 20 dereferences it, so it
     * must be set before dispatchCommand runs.
     */
    public LockInfo pendingRequest = null;


    /**
     * Example: a connection error while address is set takes the callback under code 5,
     * reconnects, puts it back under 5 and clears address, so a second error reaches the callback
     * directly. BLE_SERVER_NOT_INIT skips the retry, because connect reports that code when the
     * adapter is missing or off or the address is null.
     */
    @Override
    public void onError(LockError error) {
        CallbackManager manager = CallbackManager.getInstance();
        // The code is read before takeCallback clears the store, because it is needed to
        // re-register the same callback.
        int reqCode = manager.callbacks.keyAt(0);
        LockErrorCallback next = manager.takeCallback();
        if (next != null) {
            // Reconnect once and keep the pending request, unless the BLE service is not ready
            if (!TextUtils.isEmpty(this.address) && error != LockError.BLE_SERVER_NOT_INIT) {
                connect(this.address);
                // Re-registered under its original code so the retried connection can still answer
                // it.
                manager.addCallback(reqCode, next);
                this.address = "";
            } else {
                next.onError(error);
            }
        }
    }

    /**
     * Precondition: a callback is pending in CallbackManager, since its key at index 0 selects the
     * request.
     */
    public void dispatchCommand(TTDevice device) {
        int reqCode = CallbackManager.getInstance().callbacks.keyAt(0);
        // Armed before any check: if the handler still holds it after 500 ms, the pending callback
        // is taken and given DATA_FORMAT_ERROR, including when nothing is sent below.
        handler.postDelayed(timeoutTask, 500L);

        LockInfo info = this.pendingRequest;
        // Codes 2 and 20 need only the device or a fixed acknowledgement, so they run without
        // pendingRequest; for any other code a null request returns here with nothing sent.
        if (info == null && reqCode != 2 && reqCode != 20) {
            return;
        }

        switch (reqCode) {
            // Unlike most cases, the session body is a CommandPacket carrying a secret written
            // with LockSession.sharedBytes, and it goes out through BleGlobalState.dispatchSession
            // rather than CommandSender.
            case 25: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 54;
                session.subCommand = 20;
                CommandPacket builder = new CommandPacket(session.lockType);
                builder.command = 20;
                builder.putSecret("EXAMPLE".getBytes(), LockSession.sharedBytes);
                session.data = builder.build();
                BleGlobalState.InstanceHolder.instance.dispatchSession(session);
                break;
            }
            // Sends the stored credentials and lock key directly; the AES key string is decoded
            // without the emptiness check that code 5 applies.
            case 3: {
                LockData data = info.lockData;
                byte[] aesKey = AppUtil.hexToBytes(data.getAesKeyStr());
                CommandSender.sendCommand(data.getUid(), data.getLockVersion(), data.getAdminPwd(), data.getLockKey(),
                        data.getLockFlagPos(), aesKey, 0, null, 19);
                break;
            }
            // Same direct send as code 3 but with no lock key, and a null or empty AES key string
            // becomes a null key instead of being decoded.
            case 5: {
                LockData data = info.lockData;
                String aesKeyStr = data.getAesKeyStr();
                byte[] aesKey = !TextUtils.isEmpty(aesKeyStr) ? AppUtil.hexToBytes(aesKeyStr) : null;
                CommandSender.sendCommand(data.getUid(), data.getLockVersion(), data.getAdminPwd(), null,
                        data.getLockFlagPos(), aesKey, 0, null, 15);
                break;
            }
            // Most codes follow this pattern: buildPacket fills the session from lockData, the
            // case overwrites command, subCommand and any request fields with fixed values, and
            // sendSession transmits it.
            case 42: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 36;
                session.subCommand = 6;
                session.number = 0L;
                CommandSender.sendSession(session);
                break;
            }
            case 38: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 28;
                session.subCommand = 65;
                CommandSender.sendSession(session);
                break;
            }
            case 26: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 39;
                session.subCommand = 54;
                session.timestamp = 0;
                CommandSender.sendSession(session);
                break;
            }
            // No subCommand is set, so it keeps whatever buildPacket gave it; the date range is
            // fixed to two long constants.
            case 16: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 6;
                session.timestamp = 0L;
                session.startDate = 949338000000L;
                session.endDate = 4099741200000L;
                CommandSender.sendSession(session);
                break;
            }
            case 29: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 16;
                CommandSender.sendSession(session);
                break;
            }
            case 30: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 47;
                session.subCommand = 65;
                CommandSender.sendSession(session);
                break;
            }
            // Only an acknowledgement with argument 1 is sent, so no lock data is read.
            case 20:
                CommandSender.sendAck(1);
                break;
            case 44: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 58;
                session.subCommand = 6;
                session.startDate = 0L;
                session.endDate = 0L;
                session.extra = null;
                session.number = 0;
                CommandSender.sendSession(session);
                break;
            }
            case 45: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 40;
                session.subCommand = 2;
                CommandSender.sendSession(session);
                break;
            }
            case 31: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 45;
                session.subCommand = 50;
                CommandSender.sendSession(session);
                break;
            }
            case 32: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 5;
                session.text = null;
                session.text = "";
                CommandSender.sendSession(session);
                break;
            }
            // device must be an ExtendedBluetoothDevice here, or the cast throws
            // ClassCastException; LockCommander handles the rest.
            case 2:
                commandFactory.handleDevice((ExtendedBluetoothDevice) device);
                break;
            case 17: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 18;
                CommandPacket builder = new CommandPacket(session.lockType);
                builder.command = 52;
                session.data = builder.build();
                BleGlobalState.InstanceHolder.instance.dispatchSession(session);
                break;
            }
            // Passes the request's count together with the lock data to LockCommander.sendControl
            // instead of building a session here.
            case 18:
                commandFactory.sendControl(info.count, info.lockData);
                break;
            // The inner packet's command copies subCommand, so both carry 1; the result goes
            // through dispatchSession, as codes 17 and 25 do.
            case 19: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 49;
                session.subCommand = 1;
                CommandPacket builder = new CommandPacket(session.lockType);
                builder.command = session.subCommand;
                session.data = builder.build();
                BleGlobalState.InstanceHolder.instance.dispatchSession(session);
                break;
            }
            // Codes 8 and 9 share command and subCommand and differ only in step, 1 then 2, both
            // with flag 0; codes 6 and 7 likewise pair step 1 with flag 0 and step 2 with flag 1.
            case 8: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 48;
                session.subCommand = 65;
                session.step = 1;
                session.flag = 0;
                CommandSender.sendSession(session);
                break;
            }
            case 9: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 48;
                session.subCommand = 65;
                session.step = 2;
                session.flag = 0;
                CommandSender.sendSession(session);
                break;
            }
            case 6: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 50;
                session.subCommand = 65;
                session.step = 1;
                session.flag = 0;
                CommandSender.sendSession(session);
                break;
            }
            case 7: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 50;
                session.subCommand = 65;
                session.step = 2;
                session.flag = 1;
                CommandSender.sendSession(session);
                break;
            }
            // Codes 10 and 11 are the same pair of steps for another command, with flag left as
            // buildPacket set it.
            case 10: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 43;
                session.subCommand = 89;
                session.step = 1;
                CommandSender.sendSession(session);
                break;
            }
            case 11: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 43;
                session.subCommand = 89;
                session.step = 2;
                CommandSender.sendSession(session);
                break;
            }
            case 12:
                // This request has no implementation and always fails
                throw new NullPointerException();
            case 13:
                // This request has no implementation and always fails
                throw new NullPointerException();
            case 36: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 34;
                session.subCommand = 6;
                CommandSender.sendSession(session);
                break;
            }
            // Number and both dates are zeroed, so the sent session carries zeros there instead of
            // buildPacket's values.
            case 37: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 35;
                session.subCommand = 6;
                session.number = 0L;
                session.startDate = 0L;
                session.endDate = 0L;
                CommandSender.sendSession(session);
                break;
            }
            case 22: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 44;
                session.subCommand = 0;
                session.step = 0;
                session.extra = null;
                CommandSender.sendSession(session);
                break;
            }
            case 23: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 55;
                CommandSender.sendSession(session);
                break;
            }
            // Codes 24, 27 and 28 send with a null payload; 24 and 27 also zero both dates, and 27
            // leaves text as an empty string.
            case 24: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 22;
                session.startDate = 0L;
                session.endDate = 0L;
                session.payload = null;
                CommandSender.sendSession(session);
                break;
            }
            case 27: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 23;
                session.startDate = 0L;
                session.endDate = 0L;
                session.payload = null;
                session.text = null;
                session.text = "";
                CommandSender.sendSession(session);
                break;
            }
            case 28: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 24;
                session.payload = null;
                CommandSender.sendSession(session);
                break;
            }
            case 46: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 56;
                session.subCommand = 18;
                session.mode = 0;
                CommandSender.sendSession(session);
                break;
            }
            case 34: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 29;
                session.subCommand = 5;
                CommandSender.sendSession(session);
                break;
            }
            case 35: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 30;
                session.subCommand = 5;
                session.number = 0L;
                session.startDate = 0L;
                session.endDate = 0L;
                CommandSender.sendSession(session);
                break;
            }
            case 41: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 46;
                session.subCommand = 65;
                CommandSender.sendSession(session);
                break;
            }
            case 39: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 31;
                session.subCommand = 5;
                session.number = 0L;
                CommandSender.sendSession(session);
                break;
            }
            case 33: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 57;
                session.subCommand = 101;
                CommandSender.sendSession(session);
                break;
            }
            case 40: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 32;
                session.subCommand = 5;
                CommandSender.sendSession(session);
                break;
            }
            // Delegates to LockCommander.sendByType with the request's status and lock data.
            case 4:
                commandFactory.sendByType(info.status, info.lockData);
                break;
            case 14: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 62;
                session.subCommand = 65;
                CommandSender.sendSession(session);
                break;
            }
            case 15: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 59;
                session.subCommand = 65;
                CommandSender.sendSession(session);
                break;
            }
            case 21: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 27;
                session.subCommand = 65;
                CommandSender.sendSession(session);
                break;
            }
            case 43: {
                LockSession session = commandFactory.buildPacket(info.lockData);
                session.command = 37;
                session.subCommand = 6;
                CommandSender.sendSession(session);
                break;
            }
            // device must be a WirelessKeypad here, or the cast throws ClassCastException.
            case 47: {
                WirelessKeypad keypad = (WirelessKeypad) device;
                Frame frame = new Frame((byte) 0x6f);
                frame.label = keypad.getAddress();
                // This request has no implementation and always fails
                throw new NullPointerException();
            }
            // Unknown codes send nothing but leave the timeout armed above in place.
            default:
                break;
        }

    }

    /**
     * Returns true only when the address is non-empty, equals the address recorded by the last
     * connect and connectionState is 2; connect itself sets 1, so a call made right after connect
     * returns false.
     */
    public boolean isConnected(String address) {
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        return !TextUtils.isEmpty(address) && address.equals(state.connectedAddress)
                && BleGlobalState.connectionState == 2;
    }

    /**
     * Each call counts the attempt and stamps its start time under connectLock, so concurrent
     * callers connect one at a time.
     */
    public void connect(String address) {
        this.address = address;
        CallbackManager callback = CallbackManager.getInstance();
        // Registers this handler so that the failure path below routes its error into onError.
        callback.listener = this;
        BleGlobalState state = BleGlobalState.InstanceHolder.instance;
        state.connectLock.lock();
        try {
            state.connectCount++;
            state.connectStartTime = System.currentTimeMillis();
            BluetoothAdapter adapter = state.bluetoothAdapter;
            if (adapter != null && address != null) {
                // A disabled adapter falls through to the same failure report as a missing adapter
                // or a null address.
                if (adapter.isEnabled()) {
                    // An existing GATT is disconnected and closed before a new one opens, so
                    // state.bluetoothGatt only ever holds one connection object.
                    if (state.bluetoothGatt != null) {
                        DebugLog.logDebug("mBluetoothGatt not null", true);
                        state.disconnectGatt();
                        state.closeGatt();
                    }
                    BluetoothDevice remoteDevice = state.bluetoothAdapter.getRemoteDevice(address);
                    DebugLog.logDebug("connect \u2026\u2026", true);
                    // Removing before posting keeps a single pending timeout, which fires 10 s
                    // after the latest attempt; state.handler, which BleScanner.startScan assigns,
                    // must already be set.
                    state.handler.removeCallbacks(state.connectTimeoutTask);
                    state.handler.postDelayed(state.connectTimeoutTask, 10000L);
                    // autoConnect false requests a direct connection attempt, and its results
                    // arrive on state.gattCallback.
                    state.bluetoothGatt = remoteDevice.connectGatt(state.context, false, state.gattCallback);
                    // isConnected returns false until connectionState becomes 2.
                    BleGlobalState.connectionState = 1;
                    DebugLog.logDebug("mBluetoothGatt:" + state.bluetoothGatt, true);
                    DebugLog.printInfo("connected mBluetoothGatt:" + state.bluetoothGatt);
                    state.connectedAddress = address;
                    state.extendedDevice = new ExtendedBluetoothDevice(remoteDevice);
                    return;
                }
            } else {
                DebugLog.logError("mBluetoothAdapter:" + state.bluetoothAdapter, true);
                DebugLog.logError("address:" + address, true);
            }
            // This point is reached only when no connection was opened; the listener is this
            // object, so onError runs with the address just stored and, for this code, hands the
            // error straight to the pending callback.
            EmptyCallback listener = callback.listener;
            if (listener != null) {
                ((LockCommandHandler) listener).onError(LockError.BLE_SERVER_NOT_INIT);
            }
        } finally {
            // Unlocking in finally means the early return and any exception from the GATT calls
            // still release connectLock.
            state.connectLock.unlock();
        }
    }


    /**
     * Provides the single shared handler; its Handler field is created when this holder class is
     * first used.
     */
    public static class InstanceHolder {
        public static final LockCommandHandler instance = new LockCommandHandler();
    }
}
