/*
 * Drives the firmware-update link through its GATT steps. A connect starts service discovery;
 * notifications are then enabled on the write characteristic and, once that descriptor write
 * completes, on the notify characteristic, and only then is the listener told the device is ready.
 * A failed or dropped link releases the gatt and reports a loss, a reconnect, a retry with the
 * next connect mode, or a final failure. Notifications on the write characteristic start the cloud
 * version lookup. Those on the notify characteristic set the shared TransferProgress under the
 * owner's lock and flag a pending block for the writer.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.device.model.UploadInfo;
import app.lock.codec.AppUtil;
import app.net.api.NetworkManager;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;

import device.ota.OtaProgressUpdater;
import device.ota.OtaUpgradeCallback;

import java.util.UUID;

/**
 * GATT events of the firmware-update link. Asked on writeCharUuid, the lock names its running image there
 * (version, length and id: bytes 4 to 11 of its header), and the cloud is asked for a newer one. It asks for
 * each 16-byte block by notifying its 2-byte index (low byte first) on notifyCharUuid; WriteLoop then sends
 * that block.
 */
public final class GattEventCallback extends BluetoothGattCallback {
    public final BleConnectionManager owner;

    public GattEventCallback(BleConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Read before the gatt is released below.
        String address = gatt.getDevice().getAddress();
        String name = gatt.getDevice().getName();
        // Status 0 with state 2 is a successful connect; services are discovered before anything
        // else.
        if (status == 0 && newState == 2) {
            gatt.discoverServices();
            return;
        }
        // Other successful changes that are not a disconnect, such as connecting, are ignored.
        if (status == 0 && newState != 0)
            return;
        BleConnectionManager.releaseGatt(owner, gatt);
        if (status == 0) {
            owner.listener.onDeviceLost(address, name);
        } else if (status == 8) {
            owner.listener.onReconnect(address, name);
        } else if (owner.connectMode < 3 && System.currentTimeMillis() - owner.connectStartTime < owner.scanTimeoutMs) {
            // Reconnect while under the retry limit and within the timeout
            if (!owner.connect(address, owner.connectMode + 1))
                owner.listener.onConnectFailed(0, address);
        } else {
            // e.g. connectMode 2, five seconds into a ten-second scanTimeoutMs, retries with mode
            // 3; if that fails, mode 3 is no longer below 3 and -11 is reported.
            owner.listener.onConnectFailed(-11, address);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Any failure disconnects, which comes back through onConnectionStateChange and is
        // reported there.
        if (status != 0 || !notifyOn(gatt, BleConnectionManager.writeCharUuid))
            gatt.disconnect();
    }

    // Notifications on both characteristics, one descriptor write after the other
    private static boolean notifyOn(BluetoothGatt gatt, UUID uuid) {
        // Returns false when the service, the characteristic or its first descriptor is missing;
        // otherwise returns whether the descriptor write was queued, whose outcome arrives in
        // onDescriptorWrite.
        BluetoothGattService service = gatt.getService(BleConnectionManager.serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null || characteristic.getDescriptors().isEmpty())
            return false;
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != 0)
            gatt.disconnect();
        else if (BleConnectionManager.writeCharUuid.equals(descriptor.getCharacteristic().getUuid())) {
            // The write characteristic's descriptor completes first, then the notify one is
            // enabled; its completion takes the else branch and reports ready.
            if (!notifyOn(gatt, BleConnectionManager.notifyCharUuid))
                gatt.disconnect();
        }
        else
            owner.listener.onDeviceReady(gatt.getDevice().getAddress(), gatt.getDevice().getName());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Only listeners of type BT_Activity_OTA.BleCallback can serve this callback; any other
        // fails this cast.
        BT_Activity_OTA activity = ((BT_Activity_OTA.BleCallback) owner.listener).activity;
        if (value == null || value.length < 2)
            return;
        if (BleConnectionManager.writeCharUuid.equals(characteristic.getUuid())) {
            // the lock's image; its version (rom) is compared with the cloud's
            activity.controller = new UploadInfo();
            // The version is shown high byte first, e.g. value[0] 0x34 and value[1] 0x12 give
            // "1234".
            activity.controller.name = String.format("%02X%02X", value[1], value[0]);
            // The lock's eq_id selects the firmware, and OtaUpgradeCallback handles the cloud's
            // answer.
            NetworkManager.getInstance().getFirmware(new OtaUpgradeCallback(activity), 0, activity.deviceInfo.get("eq_id").toString());
            return;
        }
        // Index, offset and the pending flag change together under the owner's lock, so the
        // writer, holding the same lock, sees one whole update.
        owner.lock.lock();
        TransferProgress progress = owner.progress;
        // e.g. bytes 0x05, 0x01 give index 0x0105 = 261 and readOffset 261 * 16 = 4176.
        progress.packetIndex = AppUtil.bytesToInt(value[1], value[0]);
        progress.readOffset = progress.packetIndex * 16;
        owner.writePending = true;
        // Counts every block request the lock has made.
        owner.pendingCount++;
        owner.lock.unlock();
        // e.g. index 261 and totalLength 1044 give 26100 / 1044 = 25 percent; min caps the value
        // at 100, and a totalLength of 0 skips the update instead of dividing by zero.
        if (progress.totalLength > 0)
            activity.runOnUiThread(new OtaProgressUpdater((BT_Activity_OTA.BleCallback) owner.listener,
                    (short) (Math.min(progress.packetIndex, progress.totalLength) * 100 / progress.totalLength)));
    }
}
