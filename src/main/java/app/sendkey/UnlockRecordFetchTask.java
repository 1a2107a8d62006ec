/*
 * After a half-second pause, asks the server for the lock's unlock records between startTime and
 * endTime. It reaches the activity through owner.outer(), builds parameters for the first page of
 * up to 100 entries plus the current time, and starts a RequestTask on a new thread with request
 * code 218, reporting to that activity's recordCallback. Because it sleeps, it should run off the
 * main thread.
 */
package app.sendkey;

import com.drasalin.elock.main.net.Action;
import com.drasalin.tt.activity.Activity_TTLOCK_UnlockRecord;

import app.net.api.RequestFactory;
import app.net.api.ApiRequestBase;
import app.net.api.NetworkManager;

import java.util.HashMap;
import java.util.Objects;

public class UnlockRecordFetchTask implements Runnable {
    public final Activity_TTLOCK_UnlockRecord.RecordCallback owner;
    public final long startTime, endTime;

    public UnlockRecordFetchTask(Activity_TTLOCK_UnlockRecord.RecordCallback owner, long startTime, long endTime) {
        this.owner = owner;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    @Override
    public void run() {
        try {
            // An interrupt only logs; the request is still sent.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        NetworkManager networkManager = NetworkManager.getInstance();
        Activity_TTLOCK_UnlockRecord activity = owner.outer();
        Activity_TTLOCK_UnlockRecord.RecordCallback recordCallback = activity.recordCallback;
        int lockId = activity.device.lockId;
        // Throws NullPointerException if no instance is available, before the static
        // requestFactory is read.
        Objects.requireNonNull(networkManager);
        RequestFactory apiClient = NetworkManager.requestFactory;
        HashMap<String, Object> params = new HashMap<>();
        params.put("lockId", lockId);
        params.put("startDate", startTime);
        params.put("endDate", endTime);
        params.put("pageNo", 1);
        params.put("pageSize", 100);
        params.put("date", System.currentTimeMillis());
        Action action = Action.TT_GET_UNLOCK_RECORD;
        ApiRequestBase.RequestTask task = apiClient.new RequestTask(recordCallback, action, params, null, 218);
        new Thread(task).start();
    }
}
