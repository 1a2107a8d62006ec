/*
 * Base for the action classes: each public method unpacks a CommandBean's address, service UUID,
 * characteristic UUID and, for writes, its data into the matching call on the BLE connection. The
 * connection is fetched from BleClientManager on every call rather than held, so subclasses use
 * whatever client the manager returns at that moment. CommandCallback is the result interface the
 * subclasses report through.
 */
package com.tuya.smart.common;

import app.ble.client.core.BleConnection;
import app.ble.client.core.connect.response.DisableCallback;
import app.ble.client.core.connect.response.IndicateCallback;
import app.ble.client.core.connect.response.NotifyCallback;
import app.ble.client.core.connect.response.WriteCallback;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.UUID;

public class CommandDispatcher {
    /**
     * The returned client is dereferenced directly by every operation, so the manager must already
     * hold one.
     */
    private BleConnection getConnection() {
        return BleClientManager.getInstance().getClient();
    }

    private void enableNotify(String macAddress, UUID serviceUUID, UUID characterUUID, NotifyCallback callback) {
        BleConnection connection =getConnection();
        connection.enableNotify(macAddress, serviceUUID, characterUUID, callback);
    }

    private void enableIndicate(String macAddress, UUID serviceUUID, UUID characterUUID, IndicateCallback callback) {
        getConnection().enableIndicate(macAddress, serviceUUID, characterUUID, callback);
    }

    private void disableNotify(String macAddress, UUID serviceUUID, UUID characterUUID, DisableCallback callback) {
        getConnection().disableNotify(macAddress, serviceUUID, characterUUID, callback);
    }

    private void writeData(String macAddress, UUID serviceUUID, UUID characterUUID, byte[] data, WriteCallback callback) {
        getConnection().write(macAddress, serviceUUID, characterUUID, data, callback);
    }

    private void writeDataNoResponse(String macAddress, UUID serviceUUID, UUID characterUUID, byte[] value, WriteCallback callback) {
        getConnection().writeNoResponse(macAddress, serviceUUID, characterUUID, value, callback);
    }

    /**
     * Passes an empty callback, so the write result is discarded.
     */
    public void write(CommandBean commandBean) {
        writeData(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, new WriteCallback() {
            @Override
            public void onResponse(int code) {
            }
        });
    }

    public void enableNotify(CommandBean commandBean, NotifyCallback callback) {
        enableNotify(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, callback);
    }

    public void enableIndicate(CommandBean commandBean, IndicateCallback callback) {
        enableIndicate(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, callback);
    }

    public void disableNotify(CommandBean commandBean, DisableCallback callback) {
        disableNotify(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, callback);
    }

    /**
     * Writes with response and forwards the result code to the given callback.
     */
    public void writeWithCallback(CommandBean commandBean, WriteCallback callback) {
        writeData(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, callback);
    }

    /**
     * Passes no callback, so no result reaches the caller.
     */
    public void writeNoResponse(CommandBean commandBean) {
        writeDataNoResponse(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, null);
    }

    public void writeNoResponseWithCallback(CommandBean commandBean, WriteCallback callback) {
        writeDataNoResponse(commandBean.macAddress, commandBean.serviceUUID, commandBean.characteristicUUID, commandBean.data, callback);
    }

    /**
     * Subclasses call onSuccess for result code 0, and otherwise onError with the code as a string
     * and a short message.
     */
    public interface CommandCallback {
        void onSuccess();

        void onError(String code, String error);
    }
}
