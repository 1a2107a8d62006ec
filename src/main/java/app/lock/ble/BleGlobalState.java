/*
 * One shared instance, reached through InstanceHolder, holds the link to a TTLock-type lock and
 * the working state of the operation in progress. updateScanState starts or stops LeScanner
 * depending on whether CallbackManager holds a device callback. On connect, gattCallback discovers
 * services and enables notifications on notifyUuid; the descriptor write marks the link ready and
 * dispatches the waiting request. Outgoing frames go out in 20-byte pieces, each sent from the
 * write confirmation of the one before, while incoming pieces build up in received until a whole
 * frame goes to CommandResponseTask. Drops before the link is ready, failed writes and the connect
 * timeout end in notifyError.
 */
package app.lock.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import app.lock.api.LockApi;
import app.lock.callback.DeviceCallback;
import app.lock.callback.EmptyCallback;
import app.lock.codec.AppUtil;
import lock.model.DeviceInfo;
import log.LogBuffer;
import lock.model.LockSession;
import scan.LeScanner;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.entity.LockData;
import com.ttlock.bl.sdk.entity.LockError;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * State of the link to a TTLock-type lock: the scan that feeds CallbackManager.deviceCallback, the
 * one GATT connection, and the write path of the command frames. Once the lock's notifications are
 * on, the pending request goes out through LockCommandHandler.dispatchCommand.
 */
public final class BleGlobalState {

    // The lock's GATT service and its write and notify characteristics; blank until set
    public static String serviceUuid = "", writeUuid = "", notifyUuid = "";

    // 0 disconnected, 1 connecting, 2 ready
    public static int connectionState;
    /**
     * Cleared each time updateScanState starts a scan.
     */
    public static boolean scanStopped;

    public Context context;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt bluetoothGatt;
    /**
     * The GATT callbacks call removeCallbacks on it, so it must be set before a connection starts.
     */
    public Handler handler;
    public final Lock connectLock = new ReentrantLock();
    public int connectCount;
    public long connectStartTime;
    public String connectedAddress;
    /**
     * The lock the pending request is for; it is handed to dispatchCommand once notifications are
     * on.
     */
    public ExtendedBluetoothDevice extendedDevice;
    public LeScanner scanner;
    /**
     * scanning is true while LeScanner runs; scanEnabled records whether a scan callback was set
     * at the last updateScanState.
     */
    public boolean scanning;
    public boolean scanEnabled;
    public Timer scanTimer;
    public TimerTask scanTimerTask;
    public boolean receiverRegistered;

    // A lock that is not ready 10 s after connect fails the pending request
    public final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Closing right after the disconnect nulls bluetoothGatt and sets connectionState to 0
            // at once, instead of waiting for the disconnect callback.
            disconnectGatt();
            closeGatt();
            notifyError(LockError.LOCK_OPERATE_FAILED);
        }
    };

    // Bluetooth switched off drops the link; switched on resumes a wanted scan
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra reads as 0, which is not STATE_OFF, so it goes to
            // updateScanState; that starts nothing while the adapter is not yet enabled.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
                // Marked not scanning so that the next updateScanState after Bluetooth returns
                // starts a new scan.
                scanning = false;
                closeGatt();
            } else {
                updateScanState();
            }
        }
    };

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Status 0 with a connected state starts service discovery; a disconnect is handled
            // whatever the status.
            if (status == 0 && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before closeGatt resets connectionState to 0. A drop during setup cancels
                // the timeout and fails the request; a drop after the link was ready reports
                // nothing here.
                boolean ready = connectionState == 2;
                closeGatt();
                if (!ready) {
                    handler.removeCallbacks(connectTimeoutTask);
                    notifyError(LockError.LOCK_OPERATE_FAILED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Looked up through the bluetoothGatt field, so that field must already hold this
            // connection.
            BluetoothGattCharacteristic characteristic = characteristic(notifyUuid);
            if (status == 0 && characteristic != null && !characteristic.getDescriptors().isEmpty()) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                // The disconnect comes back through onConnectionStateChange while the link is not
                // ready, which fails the request.
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write leaves the link not ready; it then ends only by a later
            // disconnect or by connectTimeoutTask, if that was posted.
            if (status != 0)
                return;
            // From here on, write accepts frames.
            connectionState = 2;
            handler.removeCallbacks(connectTimeoutTask);
            // With no waiting callback, the link stays open and idle.
            if (CallbackManager.getInstance().callbacks.size() > 0)
                LockCommandHandler.InstanceHolder.instance.dispatchCommand(extendedDevice);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each confirmed piece sends the next; after the last, writeNextChunk finds the queue
            // empty and returns true. A failed status or a refused write empties the queue and
            // fails the request.
            if (status != 0 || !writeNextChunk()) {
                pendingChunks.clear();
                notifyError(LockError.LOCK_OPERATE_FAILED);
            }
        }

        // The lock answers in notifications of up to 20 bytes; a whole frame goes to CommandResponseTask
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Appends to whatever earlier notifications left.
            received.write(characteristic.getValue(), 0, characteristic.getValue().length);
            byte[] data = received.toByteArray();
            // A frame is a 13-byte head with a big-endian length in bytes 11 and 12, then that
            // many bytes, then one more byte. e.g. 0x00 and 0x10 give a length of 16, so 30 bytes
            // are needed: a first 20-byte piece waits and a 10-byte second piece completes it.
            if (data.length < 13 || data.length < 14 + ((data[11] & 0xFF) << 8 | data[12] & 0xFF))
                return;
            // Reset before the frame is handled, so the bytes that arrive next start a new frame;
            // any bytes past the frame length are handed on with it.
            received.reset();
            // run is called directly, so the reply is handled on the GATT callback thread before
            // this method returns.
            new CommandResponseTask(BleGlobalState.this, data).run();
        }
    };

    private BluetoothGattCharacteristic characteristic(String uuid) {
        // serviceUuid and the given uuid must be valid UUID text by now, since UUID.fromString
        // rejects the blank defaults; the result is null with no gatt or no such service.
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    // The connection error goes to LockCommandHandler, which retries once before telling the callback
    public void notifyError(LockError error) {
        // Without a listener or a waiting callback, the error is dropped.
        EmptyCallback listener = CallbackManager.getInstance().listener;
        if (listener != null && CallbackManager.getInstance().callbacks.size() > 0)
            listener.onError(error);
    }

    /**
     * Scans while CallbackManager holds a scan callback and stops when it is cleared; every device
     * found goes to the callback set at that moment.
     */
    public void updateScanState() {
        // Recomputed on every call from the current device callback.
        scanEnabled = CallbackManager.getInstance().deviceCallback != null;
        // Starts only when a callback is set, no scan runs and the adapter is on; stops only when
        // the callback is gone and a scan runs. Any other combination changes nothing.
        if (scanEnabled && !scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            scanner = LeScanner.getInstance();
            scanner.callback = new LockApi.DeviceFoundHandler() {
                @Override
                public void onDeviceFound(ExtendedBluetoothDevice device) {
                    DeviceCallback callback = CallbackManager.getInstance().deviceCallback;
                    // Null once the callback is cleared but before updateScanState has stopped the
                    // scan.
                    if (callback != null)
                        callback.onDeviceFound(device);
                }
            };
            scanning = true;
            scanStopped = false;
            // The scan is limited to LeScanner.serviceUuids.
            scanner.startScan(LeScanner.serviceUuids);
        } else if (!scanEnabled && scanning) {
            scanning = false;
            scanner.stopScan();
        }
    }

    public boolean dispatchSession(LockSession session) {
        // Returns what write returns, so false means the frame was not started.
        return write(new CommandPacket(session).build());
    }

    // Writes a frame to the lock in pieces of at most 20 bytes, each after the last is written; false without a ready link or when the first write is refused
    public boolean write(byte[] frame) {
        BluetoothGattCharacteristic characteristic = characteristic(writeUuid);
        if (connectionState != 2 || characteristic == null)
            return false;
        // Drops whatever was left of an earlier frame.
        pendingChunks.clear();
        // e.g. a 45-byte frame becomes pieces of 20, 20 and 5 bytes.
        for (int i = 0; i < frame.length; i += 20) {
            pendingChunks.add(Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)));
        }
        // Only the first piece goes out here; onCharacteristicWrite sends the rest.
        return writeNextChunk();
    }

    // The pieces of the frame still to be written
    private final LinkedList<byte[]> pendingChunks = new LinkedList<>();

    /**
     * True when the queue is empty or a piece was queued for writing; false when the
     * characteristic is gone or the write is refused, and then the remaining pieces are dropped.
     */
    private boolean writeNextChunk() {
        BluetoothGattCharacteristic characteristic = characteristic(writeUuid);
        byte[] chunk = pendingChunks.poll();
        if (chunk == null)
            return true;
        if (characteristic != null) {
            characteristic.setValue(chunk);
            // bluetoothGatt is not null here, since the characteristic was found through it.
            if (bluetoothGatt.writeCharacteristic(characteristic))
                return true;
        }
        pendingChunks.clear();
        return false;
    }

    public void disconnectGatt() {
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    /**
     * Also resets connectionState and drops a half-received frame, so the next connection starts
     * from nothing.
     */
    public void closeGatt() {
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        bluetoothGatt = null;
        connectionState = 0;
        received.reset();
    }

    // What the current operation has sent and the lock has answered; CommandResponseTask reads and fills it
    public static byte[] sessionKey;
    public static boolean apiStarted, timeSynced;
    public static byte[] encodedStart, encodedTime;

    public LockError lockError, savedError;
    public String randomNumber, randomText, adminCode, unlockCode, newPasscode, resetCode, keyText, keyboardPwd;
    public String encodedInfo, passcodeBuffer, hardwareInfo, softwareInfo, modelInfo, signInfo;
    public byte mode;
    public int apiCommand, step, flags, lockId, recordCount, dataPos, chunkSize, bufferOffset;
    public short lastSequence;
    public long timezoneOffset, longParam, attachmentNum, rangeStart, rangeEnd, timestampMillis;
    public boolean busy, needsRestart;
    public byte[] aesKey, buffer, configData;
    public LockData lockData, cachedLockData;
    public LockSession lockSession;
    public DeviceInfo deviceInfo;
    /**
     * timeArray starts empty, while jsonArray stays null until setJsonArray.
     */
    public JSONArray jsonArray, timeArray = new JSONArray();
    public LinkedList<String> passcodeQueue = new LinkedList<>();
    /**
     * recordList starts empty; cardList, serialList, passcodeList, passageList and pendingRecords
     * stay null until set, so their setters must run before the search and store methods.
     */
    public List<Object> recordList = new ArrayList<>(), cardList, serialList, passcodeList, passageList, pendingRecords;
    public List<LogBuffer> logBuffers;
    // A frame the lock notifies in pieces, until it is whole
    public ByteArrayOutputStream received = new ByteArrayOutputStream();

    // Ends the link when the lock has nothing more to say
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only disconnects; the disconnect callback then closes the gatt.
            disconnectGatt();
        }
    };

    /**
     * These static accessors let other classes read and set the operation fields of the state they
     * are given; each touches only its one field.
     */
    public static ExtendedBluetoothDevice getDevice(BleGlobalState s) { return s.extendedDevice; }
    public static Handler getHandler(BleGlobalState s) { return s.handler; }
    public static void notifyError(BleGlobalState s, LockError error) { s.notifyError(error); }
    public static int getApiCommand(BleGlobalState s) { return s.apiCommand; }
    public static LockData getLockData(BleGlobalState s) { return s.lockData; }
    public static LockData getCachedLockData(BleGlobalState s) { return s.cachedLockData; }
    public static void setCachedLockData(BleGlobalState s, LockData data) { s.cachedLockData = data; }
    public static LockSession getLockSession(BleGlobalState s) { return s.lockSession; }
    public static void setLockSession(BleGlobalState s, LockSession session) { s.lockSession = session; }
    public static DeviceInfo getDeviceInfo(BleGlobalState s) { return s.deviceInfo; }
    public static void setDeviceInfo(BleGlobalState s, DeviceInfo info) { s.deviceInfo = info; }
    public static byte[] getAesKey(BleGlobalState s) { return s.aesKey; }
    public static void setAesKey(BleGlobalState s, byte[] key) { s.aesKey = key; }
    public static byte[] getConfigData(BleGlobalState s) { return s.configData; }
    // The step of a multi-reply read is the operation type the next reply belongs to
    public static int getOpType(BleGlobalState s) { return s.step; }
    public static void setStep(BleGlobalState s, int step) { s.step = step; }
    public static int getFlags(BleGlobalState s) { return s.flags; }
    public static void setFlags(BleGlobalState s, int flags) { s.flags = flags; }
    public static int getLockId(BleGlobalState s) { return s.lockId; }
    public static long getLongParam(BleGlobalState s) { return s.longParam; }
    public static long getTimezoneOffset(BleGlobalState s) { return s.timezoneOffset; }
    public static void setTimezoneOffset(BleGlobalState s, long offset) { s.timezoneOffset = offset; }
    public static boolean isBusy(BleGlobalState s) { return s.busy; }
    public static void setBusy(BleGlobalState s, boolean busy) { s.busy = busy; }
    public static void setNeedsRestart(BleGlobalState s, boolean restart) { s.needsRestart = restart; }
    public static long getAttachmentNum(BleGlobalState s) { return s.attachmentNum; }
    public static void setAttachmentNum(BleGlobalState s, long number) { s.attachmentNum = number; }
    public static String getPasscodeBuffer(BleGlobalState s) { return s.passcodeBuffer; }
    public static void setPasscodeBuffer(BleGlobalState s, String text) { s.passcodeBuffer = text; }
    public static String getHardwareInfo(BleGlobalState s) { return s.hardwareInfo; }
    public static void setHardwareInfo(BleGlobalState s, String text) { s.hardwareInfo = text; }
    public static String getSoftwareInfo(BleGlobalState s) { return s.softwareInfo; }
    public static void setSoftwareInfo(BleGlobalState s, String text) { s.softwareInfo = text; }
    public static String getModelInfo(BleGlobalState s) { return s.modelInfo; }
    public static void setModelInfo(BleGlobalState s, String text) { s.modelInfo = text; }
    public static String getSignInfo(BleGlobalState s) { return s.signInfo; }
    public static void setSignInfo(BleGlobalState s, String text) { s.signInfo = text; }
    public static JSONArray getJsonArray(BleGlobalState s) { return s.jsonArray; }
    public static void setJsonArray(BleGlobalState s, JSONArray array) { s.jsonArray = array; }
    public static JSONArray getTimeArray(BleGlobalState s) { return s.timeArray; }
    public static List<Object> getRecordList(BleGlobalState s) { return s.recordList; }
    public static int getRecordCount(BleGlobalState s) { return s.recordCount; }
    public static void increaseRecordCount(BleGlobalState s) { s.recordCount++; }
    public static short getLastSequence(BleGlobalState s) { return s.lastSequence; }
    public static void setLastSequence(BleGlobalState s, short sequence) { s.lastSequence = sequence; }
    public static List<Object> getPendingRecords(BleGlobalState s) { return s.pendingRecords; }
    public static List<LogBuffer> getLogBuffers(BleGlobalState s) { return s.logBuffers; }
    public static void setTransferList(BleGlobalState s, List<LogBuffer> list) { s.logBuffers = list; }
    public static List<Object> getCardList(BleGlobalState s) { return s.cardList; }
    public static void setCardList(BleGlobalState s, List<Object> list) { s.cardList = list; }
    public static List<Object> getSerialList(BleGlobalState s) { return s.serialList; }
    public static void setSerialList(BleGlobalState s, List<Object> list) { s.serialList = list; }
    public static List<Object> getPasscodeList(BleGlobalState s) { return s.passcodeList; }
    public static void setPasscodeList(BleGlobalState s, List<Object> list) { s.passcodeList = list; }
    public static List<Object> getPassageList(BleGlobalState s) { return s.passageList; }
    public static void setPassageList(BleGlobalState s, List<Object> list) { s.passageList = list; }
    // The passcodes sent to a lock at its init
    public static LinkedList<String> getPasscodeQueue(BleGlobalState s) { return s.passcodeQueue; }
    public static void setPendingList(BleGlobalState s, LinkedList<String> list) { s.passcodeQueue = list; }

    // The next transfer starts from the beginning of its data
    public static void prepareCommand(BleGlobalState s) {
        // Only the data position is reset; the buffer and the counters stay.
        s.dataPos = 0;
    }

    // The next 50 * step passcodes for the lock, joined by commas; they join the queue
    public static String buildSearchString(BleGlobalState s, int step) {
        StringBuilder codes = new StringBuilder();
        // e.g. step 2 makes 100 codes of 7 random digits, joined by 99 commas into 799 characters;
        // step 0 gives "". Each call adds to the queue rather than replacing it.
        for (int i = 0; i < 50 * step; i++) {
            String code = AppUtil.randomDigits(7);
            s.passcodeQueue.add(code);
            codes.append(i == 0 ? "" : ",").append(code);
        }
        return codes.toString();
    }

    // A page of a list the lock sends: the 2-byte position of the next page (-1 when this is the last), then 8-byte numbers
    private static short collect(List<Object> list, byte[] page) {
        // e.g. an 18-byte page yields two numbers, from bytes 2 to 9 and 10 to 17; a 17-byte page
        // yields one, and trailing bytes short of 8 are ignored.
        for (int i = 2; i + 8 <= page.length; i += 8)
            list.add(AppUtil.bytesToLongLE(Arrays.copyOfRange(page, i, i + 8)));
        // The first two bytes, read by AppUtil.bytesToShort, tell the caller where the next page
        // starts.
        return AppUtil.bytesToShort(page);
    }

    /**
     * passcodeList must be set first with setPasscodeList.
     */
    public static short searchPasscode(BleGlobalState s, byte[] page) { return collect(s.passcodeList, page); }
    /**
     * cardList and serialList need their setters called first as well.
     */
    public short searchCard(byte[] page) { return collect(cardList, page); }
    public short searchFingerprint(byte[] page) { return collect(serialList, page); }

    public void storeRecordData(byte[] record) {
        // Stores the raw record; passageList must be set first.
        passageList.add(record);
    }

    // The passcodes of the queue as text, each byte XORed with the key byte, from offset on
    public void fillBuffer(byte key, byte[] buffer, int offset) {
        // e.g. a queue of "1234567" with key 0x01: '1' (0x31) XOR 0x01 gives 0x30. Copying stops
        // at the buffer's end, so text that does not fit is cut off; the queue itself is
        // unchanged.
        byte[] codes = TextUtils.join(",", passcodeQueue).getBytes();
        for (int i = 0; i < codes.length && offset + i < buffer.length; i++)
            buffer[offset + i] = (byte) (codes[i] ^ key);
    }

    public void finishTransfer() {
        // Drops the buffer and rewinds the position for the next transfer.
        buffer = null;
        dataPos = 0;
    }

    public void resetRecordState() {
        // Zeroes both, so counting starts again from 0.
        recordCount = 0;
        lastSequence = 0;
    }

    /**
     * Private, so the only instance is the one InstanceHolder creates.
     */
    private BleGlobalState() {
    }

    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, which the JVM does once and thread-safely.
         */
        public static final BleGlobalState instance = new BleGlobalState();
    }
}
