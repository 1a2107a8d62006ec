/*
 * Drives one GATT connection from connect to ready and reports each outcome to the client callback
 * reached through GattManager. A successful connection triggers service discovery, discovery
 * enables notifications on the notify characteristic by writing its descriptor, and a successful
 * descriptor write marks the session ready. A failure along that path disconnects, which routes
 * back through onConnectionStateChange. Incoming notifications go to LockResponseHandler, and
 * owner.notificationsEnabled, reset by GattManager.connect, decides whether a disconnect counts as
 * a normal end or a failed connect.
 */
package app.lock.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public final class GattEventCallback extends BluetoothGattCallback {
    public final GattManager owner;

    public GattEventCallback(GattManager owner, byte b) {
        this.owner = owner;
    }

    /**
     * Status 0 is success, with newState 2 meaning connected and 0 disconnected; any non-zero
     * status closes the handle first so no stale GATT object stays open.
     */
    @Override
    public final synchronized void onConnectionStateChange(BluetoothGatt bluetoothGatt, int i, int i2) {
        new StringBuilder("connect status :status:").append(i).append(";newState:").append(i2);
        String address = bluetoothGatt.getDevice().getAddress();
        String name = bluetoothGatt.getDevice().getName();
        if (i == 0) {
            if (i2 == 2) {
                bluetoothGatt.discoverServices();
            } else if (i2 == 0) {
                GattManager.closeGatt(this.owner, bluetoothGatt);
                // Since connect clears notificationsEnabled and only a successful descriptor write
                // sets it, a disconnect before notifications were set up is reported as a failed
                // connect.
                if (this.owner.notificationsEnabled) {
                    this.owner.client.callback.onReadResult(address, name);
                } else {
                    this.owner.client.callback.onConnectFailed(0, address);
                }
            }
        } else if (i == 8) {
            GattManager.closeGatt(this.owner, bluetoothGatt);
            if (this.owner.notificationsEnabled) {
                this.owner.client.callback.onCommandSent(address, name);
            } else {
                this.owner.client.callback.onConnectFailed(0, address);
            }
        } else {
            // The count rises before the check, so starting from connect(..., 0) the first three
            // failures raise it to 1, 2 and 3 with a reconnect each time, and the fourth reaches 4
            // and reports -11; connectStartTime is kept from the first attempt, so the 10-second
            // window covers all retries.
            this.owner.retryCount++;
            Long valueOf = System.currentTimeMillis();
            GattManager.closeGatt(this.owner, bluetoothGatt);
            // Reconnect while under the retry limit and within the connect timeout
            if (this.owner.retryCount < 4 && valueOf - this.owner.connectStartTime < this.owner.connectTimeout) {
                if (!GattManager.connect(this.owner.client.gattManager, address, this.owner.retryCount)) {
                    this.owner.client.callback.onConnectFailed(0, address);
                }
            } else {
                this.owner.client.callback.onConnectFailed(-11, address);
            }
        }
    }

    /**
     * Only the first descriptor of the notify characteristic is written before returning; a failed
     * discovery, a missing service or characteristic, or a characteristic with no descriptors
     * falls through to disconnect.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int i) {
        if (i == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattCharacteristic characteristic;
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(GattManager.serviceUuid));
            if (service != null) {
                characteristic = service.getCharacteristic(UUID.fromString(GattManager.notifyUuid));
                if (characteristic != null) {
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                    for (BluetoothGattDescriptor bluetoothGattDescriptor : characteristic.getDescriptors()) {
                        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                        return;
                    }
                }
            }
        }
        bluetoothGatt.disconnect();
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
    }

    /**
     * On failure the flag is left false before disconnecting, so the resulting state change
     * reports onConnectFailed.
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int i) {
        if (i == 0) {
            this.owner.notificationsEnabled = true;
            this.owner.client.callback.onWriteResult(bluetoothGatt.getDevice().getAddress(), bluetoothGatt.getDevice().getName());
        } else {
            this.owner.notificationsEnabled = false;
            bluetoothGatt.disconnect();
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        LockResponseHandler.handleNotification(this.owner.client.frameBuffer.client, characteristic.getValue());
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int i) {
    }
}
