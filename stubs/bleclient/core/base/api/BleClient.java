// Stand-in for the BLE client that the Tuya SDK's mesh search runs on (a renamed BluetoothKit client, under the
// package name its internals use): the mesh devices in range, none here unless added.
package bleclient.core.base.api;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.ArrayList;
import java.util.List;

public class BleClient {
    public final List<SearchDeviceBean> inRange = new ArrayList<>();
}
