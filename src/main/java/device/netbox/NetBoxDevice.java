/*
 * Wraps a DeviceBean as a DeviceHolder and stores the LockControlHandler returned by getInstance
 * in manager at construction.
 */
package device.netbox;

import app.bluetooth.lock.LockControlHandler;
import app.home.sdk.DeviceHolder;
import com.tuya.smart.sdk.bean.DeviceBean;

public class NetBoxDevice extends DeviceHolder {
    public LockControlHandler manager;

    public NetBoxDevice(DeviceBean productBean) {
        super(productBean);
        manager = LockControlHandler.getInstance();
    }
}
