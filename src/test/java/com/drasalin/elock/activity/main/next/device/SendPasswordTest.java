/*
 * Checks the send-password screen. Each of its four tabs issues an eight-digit password: one tab
 * sets a three-hour limit and a remark, another sets an end date. All four passwords must then
 * appear in the lock's password list. A second test shows that a lock offering no kind of password
 * opens with no tabs. Each test starts its own server, points the session at it and stops it in a
 * finally block, so a failed assertion still frees it.
 */
package com.drasalin.elock.activity.main.next.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import app.device.sharekey.SendPasswordFragment;
import app.net.api.UserSession;

import com.base.widgets.WheelView;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_CardTest;
import com.metalwareplus.elock.R;

import lockcloud.LockCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class SendPasswordTest {

    @Test
    public void passwordsOfTheFourKindsAreShownAndKeptInThePasswordList() throws Exception {
        LockCloudServer server = new LockCloudServer();
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        try {
            Activity home = AppRunner.signInByPhone("13800000001", "test1234");
            Activity_SendPassword send = (Activity_SendPassword) Screens.openFromHome(home, "Front door", R.id.btnMenu2);
            // Tab buttons are in the same order as the fragments list, so index i clicks tab i and
            // reads fragment i.
            int[] tabs = {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4};
            List<String> passwords = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                send.findViewById(tabs[i]).performClick();
                SendPasswordFragment page = (SendPasswordFragment) send.fragments.get(i);
                if (i == 1) {
                    // 3 hours
                    spin(page.unitWheel, 1);
                    // The unit is set before the amount; the list check below expects this tab's
                    // password to be labelled time2 formatted with 3.
                    spin(page.wheelView, 2);
                } else if (i == 2) {
                    // until the day after tomorrow, 10:00
                    page.getView().findViewById(R.id.btnEndDate).performClick();
                    // Two days past the phone's current date, with the hour set to 10 on the time
                    // picker.
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.DATE, 2);
                    page.datePicker.datePicker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
                    page.datePicker.timePicker.setCurrentHour(10);
                    page.datePicker.confirmButton.performClick();
                }
                // Submitting sends the request; the wait covers the round trip before the dialog
                // shows the password.
                page.submitButton.performClick();
                AppRunner.await(1500);
                String password = page.dynPasswordDialog.passwordText.getText().toString();
                // Exactly eight digits; the password itself is the failure message.
                assertTrue(password, password.matches("\\d{8}"));
                passwords.add(password);
                if (i == 1) {
                    // a remark, written on its own screen
                    page.dynPasswordDialog.remarkButton.performClick();
                    // The remark is edited on a separate activity and handed back through its
                    // result.
                    Activity remark = AppRunner.follow(send);
                    ((EditText) remark.findViewById(R.id.editText)).setText("Plumber");
                    remark.findViewById(R.id.btnRight).performClick();
                    Screens.returnResult(send, remark);
                    // The returned remark is stored on the page's password info.
                    assertEquals("Plumber", page.passwordInfo.content);
                }
                // Confirming closes the dialog before the next tab is opened.
                page.dynPasswordDialog.confirmButton.performClick();
            }
            send.findViewById(R.id.btnBack).performClick();

            // The password list is opened fresh from home, so it loads from the server.
            Activity list = Screens.openFromHome(home, "Front door", R.id.btnMenu4);
            String shown = AppRunner.describe(list);
            for (String p : passwords)
                assertTrue(shown, shown.contains(p));
            assertTrue(shown, shown.contains(list.getString(R.string.oncePassword)));
            // The timed password shows as time2 formatted with 3, matching the wheels set above.
            assertTrue(shown, shown.contains(String.format(list.getString(R.string.time2), 3)));
            assertTrue(shown, shown.contains(list.getString(R.string.permanentPassword)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLockWithNoKindOfPasswordOpensThePageEmpty() throws Exception {
        LockCloudServer server = new LockCloudServer();
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        try {
            // The last two arguments are null; with them the page is expected to build no
            // fragments.
            server.addLock("86-13800000001", "BTL-B00009", "Hall", null, null);
            Activity page = BT_Activity_Device_CardTest.lockPage(AppRunner.signInByPhone("13800000001", "test1234"), "Hall");
            Activity_SendPassword send = (Activity_SendPassword) BT_Activity_Device_CardTest.open(page, R.id.btnMenu2);
            // Zero fragments means no tab exists for any kind of password.
            assertEquals(0, send.fragments.size());
        } finally {
            server.stop();
        }
    }

    // as the user's swipe leaves the wheel
    static void spin(WheelView wheel, int value) {
        // The old value is read first, so the listener gets the real before and after values.
        int old = wheel.getValue();
        wheel.setValue(value);
        // The listener method is called by hand with the wheel as source, passing the same
        // arguments a swipe would.
        wheel.onValueChange(wheel, old, value);
    }
}
