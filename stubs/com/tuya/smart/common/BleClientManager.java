// Stand-in for the Tuya SDK's internal com.tuya.smart.common.BleClientManager: holds the one BLE client.
package com.tuya.smart.common;

import app.ble.client.core.BleConnection;

public class BleClientManager {
    private static final BleClientManager INSTANCE = new BleClientManager();
    private final BleConnection client = new BleConnection();

    public static BleClientManager getInstance() {
        return INSTANCE;
    }

    public BleConnection getClient() {
        return client;
    }
}
