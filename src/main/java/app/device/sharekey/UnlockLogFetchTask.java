/*
 * Background task that waits half a second and then sends the unlock-log request for one device
 * and time range on a new thread. The device id and both times go into a map under eqId,
 * startTimeTemp and endTimeTemp. The response goes to the callback reached through the given
 * callback's outer object, not to the given callback itself.
 */
package app.device.sharekey;

import app.net.api.ApiRequestBase;
import app.net.api.NetworkManager;
import app.net.api.RequestFactory;

import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.main.net.Action;

import java.util.HashMap;

public class UnlockLogFetchTask implements Runnable {
    public final String eqId;
    public final String startTime;
    public final String endTime;
    public final Activity_UnlockRecord.UnlockRecordCallback activity;

    public UnlockLogFetchTask(Activity_UnlockRecord.UnlockRecordCallback unlockRecordCallback, String eqId, String startTime, String endTime) {
        this.activity = unlockRecordCallback;
        this.eqId = eqId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // An interruption is only printed; the request is still sent afterwards.
            e.printStackTrace();
        }
        NetworkManager.getInstance();
        // The result is routed to outer.callback, so the stored field only serves to reach that
        // object.
        Activity_UnlockRecord.UnlockRecordCallback callback = activity.outer.callback;
        RequestFactory factory = NetworkManager.requestFactory;
        HashMap params = new HashMap<>();
        params.put("eqId", eqId);
        params.put("startTimeTemp", startTime);
        params.put("endTimeTemp", endTime);
        ApiRequestBase.RequestTask task = factory.new RequestTask(callback, Action.GET_UNLOCK_LOG, params, null, 218);
        new Thread(task).start();
    }
}
