// Stand-in for the Tuya SDK's internal com.tuya.smart.common.MeshConnector: only its listener type is named.
package com.tuya.smart.common;

public class MeshConnector {
    public interface ConnectListener {
    }
}
