// Stands in for the net box, a Wi-Fi gateway near some of the app's BLE locks (no such device here). On the Tuya
// side it is a Wi-Fi device (paired through TuyaSimulator); a data point published to it that holds a lock's eq_id
// and then a lock command, as the app would write it over BLE, goes on to that lock, and the lock's answer comes
// back as the same data point: the eq_id and the answer.
package locksim;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.home.sdk.TuyaSimulator;

public class NetBoxSimulator {
    public NetBoxSimulator(String devId, LockSimulator... locks) {
        TuyaSimulator.onPublish(devId, dps -> {
            for (String dp : dps.keySet())
                for (LockSimulator lock : locks) {
                    String value = dps.getString(dp);
                    if (value.startsWith(lock.eqId) && value.length() > lock.eqId.length())
                        lock.relay(value.substring(lock.eqId.length()), answer -> {
                            JSONObject report = new JSONObject();
                            report.put(dp, lock.eqId + answer);
                            TuyaSimulator.reportDps(devId, report.toJSONString());
                        });
                }
        });
    }
}
