/*
 * Pairs one SDK device bean with an SDK device instance built from its id, and re-reads the bean
 * from SessionManager each time it is asked for.
 */
package app.home.sdk;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import app.account.SessionManager;

public class DeviceHolder {
	
	public ITuyaDevice tuyaDevice;
	public DeviceBean  device;
	
	public IDevListener devListener;
	
	/**
	 * A null bean leaves every field null, so getDevice then returns null.
	 */
	public DeviceHolder(DeviceBean bean) {
		if (bean != null) {
			tuyaDevice = TuyaHomeSdk.newDeviceInstance(bean.getDevId());
			device = bean;
			JSON.toJSONString(bean);
			bean.getDevId();
			bean.getUuid();
			bean.getProductId();
		}
	}
	
	public DeviceBean getDevice() {
		if (device != null) {
			// Replaces the cached bean with whatever SessionManager returns for the same id, and
			// that result is what gets returned.
			device = SessionManager.getDeviceBean2(device.getDevId());
		}
		return device;
	}
}
