/*
 * Uploads two unlock records for a lock and checks that the record screen filters them by local
 * calendar days in the phone's zone, set to India time for this test. The first record falls
 * exactly at local midnight on the 1st of this month and the second one millisecond earlier. Only
 * moving the start date back a day brings the second record in. The finally block restores the
 * zone and stops the server; record and text build the upload items and read row labels.
 */
package com.drasalin.elock.activity.main.next.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.device.model.UsageRecord;
import app.net.api.ApiResultHandler;
import app.net.api.NetworkManager;
import app.net.api.UserSession;

import com.metalwareplus.elock.R;

import lockcloud.LockCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockRecordTest {

    @Test
    public void uploadedRecordsComeBackWithinTheLocalDaysPicked() throws Exception {
        LockCloudServer server = new LockCloudServer();
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Activity home = AppRunner.signInByPhone("13800000001", "test1234");
            // the lock's records, as the app uploads them: one by card at the first moment of this
            // month, one by fingerprint just before it
            Calendar month = Calendar.getInstance();
            // Truncates to 00:00:00.000 on day 1 in the default zone, which is Asia/Kolkata here.
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.set(Calendar.HOUR_OF_DAY, 0);
            month.set(Calendar.MINUTE, 0);
            month.set(Calendar.SECOND, 0);
            month.set(Calendar.MILLISECOND, 0);
            // Uploads the list as the app would, with request code 212 and the lock id; the result
            // handler is not checked, and the wait gives the server time to store the records.
            NetworkManager.getInstance().sendRequest(new ApiResultHandler(), 212, "BTL-A00001", NetworkManager.getInstance()
                    .toJson(Arrays.asList(record("Alice", 1, month.getTimeInMillis()), record("3", 5, month.getTimeInMillis() - 1))));
            AppRunner.await(1000);

            Activity_UnlockRecord records = (Activity_UnlockRecord) Screens.openFromHome(home, "Front door", R.id.btnMenu5);
            AppRunner.await(1500);
            // Only the month-start record is shown: the default range starts at this month's first
            // local day, so the record one millisecond earlier falls outside it.
            assertEquals(1, records.records.size());
            View row = records.recyclerView.getChildAt(0);
            // The row reads label, type name and time formatted with the screen's own date format,
            // so status 1 shows as card.
            assertEquals("Alice " + records.getString(R.string.card) + " " + records.dateFormat.format(month.getTime()),
                    text(row, R.id.textPassword) + " " + text(row, R.id.textType) + " " + text(row, R.id.textTime));

            // from the last day of the month before
            month.add(Calendar.DATE, -1);
            // Opening the start-date picker and accepting the day before widens the range; the
            // search button must still be pressed to reload.
            records.startDateView.performClick();
            records.startPicker.updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.get(Calendar.DATE));
            records.startPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the posted date change run before the search.
            AppRunner.await(0);
            records.findViewById(R.id.btnSearch).performClick();
            AppRunner.await(1500);
            assertEquals(2, records.records.size());
            // The second record's label "3" comes back padded to three digits with a suffix, and
            // status 5 shows as fingerprint.
            assertEquals("003( 已重置 ) " + records.getString(R.string.fingerprint), records.records.get(1).photo + " " + records.records.get(1).note);
            // tipView is the empty-list hint, so it stays hidden while records are shown.
            assertFalse(records.tipView.isShown());
        } finally {
            TimeZone.setDefault(zone);
            server.stop();
        }
    }

    /**
     * count is fixed at 2 for every record; only label, status and time vary.
     */
    static UsageRecord record(String label, int status, long time) {
        UsageRecord r = new UsageRecord();
        r.label = label;
        r.status = status;
        r.count = 2;
        r.timestamp = time;
        return r;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
