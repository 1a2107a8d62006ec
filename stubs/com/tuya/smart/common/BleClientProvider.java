// Stand-in for the Tuya SDK's internal com.tuya.smart.common.BleClientProvider: holds the BLE client that mesh
// searches use.
package com.tuya.smart.common;

import bleclient.core.base.api.BleClient;

public class BleClientProvider {
    private static final BleClientProvider INSTANCE = new BleClientProvider();
    private final BleClient client = new BleClient();

    public static BleClientProvider getInstance() {
        return INSTANCE;
    }

    public BleClient getClient() {
        return client;
    }
}
