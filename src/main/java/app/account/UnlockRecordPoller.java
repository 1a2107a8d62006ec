/*
 * Uploads queued unlock records one at a time through a Handler loop driven by message 1. Each
 * round stops if connection.isSlideCloseEnabled is false. Otherwise it waits 5 s while an upload
 * is in flight and 10 min when the store is empty, and else sends one stored entry. lockCallback
 * deletes that entry on success and polls again after 1 s, or retries after 30 s on failure.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import app.lock.codec.AppUtil;
import app.lock.util.StringHelper;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.base.ui.activity.ActivityHost;

import com.drasalin.elock.main.app.MyBaseApplication;

import java.util.Iterator;
import java.util.Map;

public class UnlockRecordPoller {

	public static UnlockRecordPoller instance;

	/**
	 * When this is false, the schedule methods queue no further rounds, though a round already
	 * queued still runs.
	 */
	public boolean polling = true;

	/**
	 * Key of the entry being uploaded, or null. It keeps a second upload from starting and tells
	 * onResult which entry to delete.
	 */
	public String pendingKey = null;
	
	public ActivityHost connection;

	public Handler pollHandler;

	@SuppressLint("HandlerLeak")
	public UnlockRecordPoller(ActivityHost connection) {
		pollHandler = new Handler() {

			@Override
			public void handleMessage(Message msgOrNull) {
				if (UnlockRecordPoller.this.connection.isSlideCloseEnabled()) {
					if (pendingKey != null) {
						scheduleNextPollAfter(5000l);
					} else {

						Map<String, ?> all = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_UNLOCK_RECORD_").append(SessionManager.currentUser.account).toString(), 0).getAll();
						if (all.isEmpty()) {
							scheduleNextPollAfter(600000l);
						} else {
							// The entry taken is whichever the map's iteration yields first; no
							// order is set.
							Iterator<String> iterator = all.keySet().iterator();
							if (iterator.hasNext()) {
								String next = iterator.next();
								pendingKey = next;
								String value = (String) all.get(next);
								int u = 1;
								// A value holds one or two comma-separated fields, and the first
								// is sent as it is. The type sent is 1 only when a second field
								// equals "1", so "x,1" gives 1, while "x" or "x,0" gives 2.
								String[] arr = value.split(",");
								if (arr.length == 2 && "1".equals(arr[1])) {
									u = 1;
								} else {
									u = 2;
								}
								// The key must parse as a number, since it is passed as a Long.
								NetworkManager.getInstance().addUnlockRecord(lockCallback, 1, arr[0], new Long(next), u);
							}
						}
					}
				} else {
					cancelPoll();
				}

			}

		};
		this.connection = connection;
		instance = this;
	}

	public final void cancelPoll() {
		pollHandler.removeMessages(1);
	}

	public void scheduleNextPoll() {
		if (polling) {
			cancelPoll();
			pollHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	public void scheduleNextPollAfter(Long after) {
		if (polling) {
			cancelPoll();
			pollHandler.sendEmptyMessageDelayed(1, after);
		}
	}

	public void ackUnlock(Map<String, Object> m) {
		AppUtil.saveUnlockRecord(m.get("eq_id").toString(), true);
	}

	public ApiResultHandler lockCallback = new ApiResultHandler() {

		@Override
		public void showNetworkError(int taskId) {
			// Clearing the key without deleting the entry keeps it stored, so a later round sends
			// it again.
			pendingKey = null;
			scheduleNextPollAfter(30000l);
		}

		@Override
		public void handleError(int taskId, String message) {
			pendingKey = null;
			scheduleNextPollAfter(30000l);
		}

		@Override
		public void onResult(int taskId, Object resultOrNull) {
			String pk = pendingKey;
			if (pk != null) {
				SharedPreferences prefer = MyBaseApplication.instance2.getSharedPreferences(StringHelper.newBuilderWith("GKLOCK_UNLOCK_RECORD_").append(SessionManager.currentUser.account).toString(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefer.edit();
				editor.remove(pk);
				editor.commit();
			}
			pendingKey = null;
			scheduleNextPoll();
		}

	};

}
