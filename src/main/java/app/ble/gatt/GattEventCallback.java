package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.lock.codec.AppUtil;

/**
 * GATT events of the firmware-update link. The lock asks for each 16-byte block by notifying its
 * 2-byte index (low byte first) on notifyCharUuid; WriteLoop then sends that block.
 */
public final class GattEventCallback extends BluetoothGattCallback {
    public final BleConnectionManager owner;

    public GattEventCallback(BleConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        String name = gatt.getDevice().getName();
        if (status == 0 && newState == 2) {
            gatt.discoverServices();
            return;
        }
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
            owner.listener.onConnectFailed(-11, address);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(BleConnectionManager.serviceUuid);
        if (status == 0 && service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConnectionManager.notifyCharUuid);
            if (characteristic != null && !characteristic.getDescriptors().isEmpty()) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                return;
            }
        }
        gatt.disconnect();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == 0)
            owner.listener.onDeviceReady(gatt.getDevice().getAddress(), gatt.getDevice().getName());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (!BleConnectionManager.notifyCharUuid.equals(characteristic.getUuid()) || value == null || value.length < 2)
            return;
        owner.lock.lock();
        TransferProgress progress = owner.progress;
        progress.packetIndex = AppUtil.bytesToInt(value[1], value[0]);
        progress.readOffset = progress.packetIndex * 16;
        owner.writePending = true;
        owner.pendingCount++;
        owner.lock.unlock();
    }
}
