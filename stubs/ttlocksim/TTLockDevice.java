// Stands in for a TTLock-type BLE lock (there is no lock here): the GATT service it serves, and its
// side of the protocol the app's app.lock.ble speaks. Frames: 7F 5A, version (protocol type, sub
// version, scene, 2-byte group id, 2-byte org id), command, encrypt type, 2-byte length, data, XOR
// of the bytes before. It answers each command with a 'T' frame: the command, 1 and what it gives,
// or the command, 0 and a LockError code. It keeps its admin (none while it waits to be added), its
// battery and the unlocks it has done. The Robolectric glue that puts it on the air is the tests'.
package ttlocksim;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import app.lock.ble.BleGlobalState;

import com.ttlock.bl.sdk.entity.LockError;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class TTLockDevice {
    public static final UUID SERVICE = UUID.fromString("5a7f0001-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("5a7f0002-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("5a7f0003-0000-1000-8000-00805f9b34fb");
    // protocol type 6: data in plain
    public static final int TYPE = 6;

    public final String name, mac;
    public int uid, battery = 80;
    // null until the lock is added
    public String adminPwd, lockKey;
    // {uid, uniqueId, time ms} of each unlock
    public final List<long[]> unlocks = new ArrayList<>();
    private byte[] challenge;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();

    // A lock waiting to be added
    public TTLockDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public TTLockDevice(String name, String mac, int uid, String adminPwd, String lockKey) {
        this(name, mac);
        this.uid = uid;
        this.adminPwd = adminPwd;
        this.lockKey = lockKey;
    }

    // The service with the write and notify characteristics; the app's settings name their UUIDs
    public BluetoothGattService service() {
        BleGlobalState.serviceUuid = SERVICE.toString();
        BleGlobalState.writeUuid = WRITE.toString();
        BleGlobalState.notifyUuid = NOTIFY.toString();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    // What it advertises: flags, the 1910 service the app scans for, and its name
    public ScanResult advertisement(BluetoothDevice device) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(9 + text.length).put(new byte[]{2, 1, 6, 3, 3, 0x10, 0x19, (byte) (text.length + 1), 9}).put(text);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -60, 0);
    }

    // The app's link to this lock: it connects, and each whole frame the app writes is answered by notifications
    public BluetoothGattCallback link(final BluetoothGatt gatt, final BluetoothGattCallback app) {
        final Handler air = new Handler(Looper.getMainLooper());
        air.post(() -> app.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED));
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                received.write(written.getValue(), 0, written.getValue().length);
                app.onCharacteristicWrite(g, written, status);
                byte[] frame = received.toByteArray();
                if (frame.length < 13 || frame.length < 14 + ((frame[11] & 0xFF) << 8 | frame[12] & 0xFF))
                    return;
                received.reset();
                final byte[] reply = answer(frame);
                if (reply != null)
                    air.post(() -> {
                        BluetoothGattCharacteristic notify = g.getService(SERVICE).getCharacteristic(NOTIFY);
                        for (int i = 0; i < reply.length; i += 20) {
                            notify.setValue(Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length)));
                            app.onCharacteristicChanged(g, notify);
                        }
                    });
            }
        };
    }

    /**
     * One frame from the app; the reply, or null for a frame that does not check out. 'V' adds the
     * lock (uid, admin passcode, lock key), 'U' checks the key's uid and gives a challenge, 'G'
     * unlocks when its 4 bytes are the challenge plus the lock key.
     */
    public byte[] answer(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++)
            sum ^= frame[i];
        if (frame[0] != 0x7F || frame[1] != 0x5A || sum != frame[frame.length - 1])
            return null;
        byte command = frame[9];
        ByteBuffer data = ByteBuffer.wrap(frame, 13, frame.length - 14);
        switch (command) {
            case 86:
                if (lockKey != null)
                    return reply(command, LockError.LOCK_OPERATE_FAILED);
                uid = data.getInt();
                adminPwd = text(data);
                lockKey = text(data);
                return reply(command, null);
            case 85:
                if (lockKey == null || data.getInt() != uid)
                    return reply(command, LockError.KEY_INVALID);
                challenge = new byte[4];
                random.nextBytes(challenge);
                return reply(command, null, challenge);
            case 71: {
                boolean proven = challenge != null
                        && data.getInt() == (int) ((ByteBuffer.wrap(challenge).getInt() & 0xFFFFFFFFL) + Long.parseLong(lockKey));
                challenge = null;
                if (!proven)
                    return reply(command, LockError.KEY_INVALID);
                long[] unlock = {uid, unlocks.size() + 1, System.currentTimeMillis()};
                unlocks.add(unlock);
                Calendar c = Calendar.getInstance();
                return reply(command, null, new byte[]{(byte) battery}, ByteBuffer.allocate(8).putInt(uid).putInt((int) unlock[1]).array(),
                        new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
            }
            default:
                return reply(command, LockError.LOCK_OPERATE_FAILED);
        }
    }

    private static String text(ByteBuffer data) {
        byte[] text = new byte[data.get()];
        data.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    // A 'T' frame: the command, then 1 and the values, or 0 and the error's code
    private byte[] reply(byte command, LockError error, byte[]... values) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(command);
        data.write(error == null ? 1 : 0);
        if (error != null)
            data.write(error.ordinal());
        for (byte[] value : values)
            data.write(value, 0, value.length);
        byte[] frame = new byte[data.size() + 14];
        frame[0] = 0x7F;
        frame[1] = 0x5A;
        frame[2] = TYPE;
        frame[3] = 1;
        frame[4] = 1;
        frame[9] = 84;
        frame[11] = (byte) (data.size() >> 8);
        frame[12] = (byte) data.size();
        System.arraycopy(data.toByteArray(), 0, frame, 13, data.size());
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        return frame;
    }
}
