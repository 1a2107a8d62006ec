/*
 * Drives locks and a net box through the app against a LockCloudServer that is started before each
 * test and stopped after it, with the session's base URL pointed at it. controller pairs a box
 * through the Wi-Fi add test, binds a lock to it from the lock's settings and opens the box
 * controller screen. tap and bindOnSettings work through list rows and the settings picker.
 * Traffic through the box is read back from the screen's log. logged extracts the values for a
 * data point, and open turns one back into plain text, so a test can check the exact command the
 * lock received.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.ProductIds;
import app.account.SessionManager;
import app.dialog.EditTextDialog;
import app.dialog.TextPickerDialog;
import app.lock.codec.AppUtil;
import app.lock.protocol.XxteaCodec;
import app.net.api.UserSession;

import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_WIFITest;
import com.metalwareplus.elock.R;

import locksim.LockSimulator;
import locksim.NetBoxSimulator;
import lockcloud.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity_Device_NetBoxTest {
    LockCloudServer server = new LockCloudServer();
    Activity home;

    @Before
    public void signIn() throws Exception {
        // The server is started and its URL set before signing in, so the sign-in already goes to
        // it.
        server.start();
        UserSession.instance.baseUrl = server.baseUrl();
        home = AppRunner.signInByPhone("13800000001", "test1234");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps a button on the row of a list that shows the name; returns the screen it opens. */
    static Activity tap(Activity screen, String name, int button) {
        ListView list = screen.findViewById(R.id.list);
        // Only rows the ListView has laid out are searched. A name that is not found fails with
        // the screen's description.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(button).performClick();
                AppRunner.await(1000);
                return AppRunner.follow(screen);
            }
        }
        throw new AssertionError(name + " not listed: " + AppRunner.describe(screen));
    }

    /** Picks the net box on the lock's settings page; returns the box's name shown there. */
    static String bindOnSettings(Activity home, String lock, String box) {
        Activity settings = tap(home, lock, R.id.btnMoreSetting);
        settings.findViewById(R.id.btnNetwork).performClick();
        TextPickerDialog picker = (TextPickerDialog) ShadowDialog.getLatestDialog();
        // The picker value is the box's position among the displayed names.
        picker.numberPicker.setValue(Arrays.asList(picker.numberPicker.getDisplayedValues()).indexOf(box));
        picker.confirmButton.performClick();
        AppRunner.await(1000);
        // finish only marks the screen as closing; its views still hold the network text read
        // next.
        settings.finish();
        return ((TextView) settings.findViewById(R.id.textNetwork)).getText().toString();
    }

    /** Pairs a net box, binds the lock to it and opens the lock's page, then "Open through the network box". */
    Activity_Device_NetBox_Controller controller(String box, String lock) {
        Activity_AddDevice_WIFITest.pair(home, box, ProductIds.idsT[0]);
        assertEquals(box, bindOnSettings(home, lock, box));
        Activity page = tap(home, lock, R.id.btnOpenDoor);
        // The page must show the net box link once the lock is bound to a box.
        assertTrue(page.findViewById(R.id.textConnectNetBox).isShown());
        page.findViewById(R.id.textConnectNetBox).performClick();
        return (Activity_Device_NetBox_Controller) AppRunner.follow(page);
    }

    /** What the screen's log shows for the data point, in order: the command the box got, then the lock's answer. */
    static List<String> logged(Activity screen, String dp) {
        List<String> values = new ArrayList<>();
        // Matches entries of the form {"dp":"BTL-C00002…"} in the screen's description. It keeps
        // the word characters after the lock id, in order of appearance. The lock id is fixed in
        // the pattern.
        Matcher m = Pattern.compile("\\{\"" + dp + "\":\"BTL-C00002(\\w+)\"\\}").matcher(AppRunner.describe(screen));
        while (m.find())
            values.add(m.group(1));
        return values;
    }

    /** A lock command or answer opened: pieces of up to 20 bytes that start with a count; a command has a nonce byte. */
    static String open(String hex, boolean command) {
        String wire = "";
        // Each 40-digit hex piece (20 bytes) loses its first two digits, the count byte. A
        // 90-digit input keeps digits 2–39, 42–79 and 82–89, which is 84 digits in all.
        for (int i = 0; i < hex.length(); i += 40)
            wire += hex.substring(i + 2, Math.min(i + 40, hex.length()));
        // A command also drops the two digits of its nonce byte before XXTEA decryption.
        return XxteaCodec.decrypt(AppUtil.hexToBytes(wire.substring(command ? 2 : 0)));
    }

    @Test
    public void aLockOutOfThePhonesReachIsDrivenThroughTheNetBox() {
        LockSimulator office = AppRunner.placeLock(new LockSimulator("BTL-C00002", "5A3C9E02", "C0:FF:EE:00:00:02", "Asia/Shanghai"));
        // The lock is out of Bluetooth range, so it can only be reached through the box simulator
        // built for it.
        office.inRange = false;
        new NetBoxSimulator("netbox-drive", office);
        Activity_Device_NetBox_Controller screen = controller("netbox-drive", "Office");
        ((EditText) screen.findViewById(R.id.editCard)).setText("12345678");
        screen.findViewById(R.id.btnDeleteCard).performClick();
        screen.findViewById(R.id.btnOpen).performClick();
        AppRunner.await(500);
        // The first entry for data point 111 is the command. Opened, it reads as a two-character
        // prefix, then the lock's second constructor value, then the typed card number.
        assertEquals("11" + "5A3C9E02" + "12345678", open(logged(screen, "111").get(0), true));
        assertEquals(1, office.mode);
        // The second entry for data point 101 holds the lock's answer.
        assertEquals("the lock's answer, opened", "0200", open(logged(screen, "101").get(1), false));
    }

    @Test
    public void locksAreBoundAndUnboundOnTheNetBoxPage() {
        Activity_Device_NetBox_Controller controller = controller("netbox-bind", "Office");
        controller.findViewById(R.id.btnRight).performClick();
        Activity box = AppRunner.follow(controller);
        box.findViewById(R.id.btnBind).performClick();
        Activity bind = AppRunner.follow(box);
        // The bind list leaves out the lock already bound to this box.
        assertFalse(AppRunner.describe(bind).contains("BTL-C00002"));
        tap(bind, "BTL-A00001", R.id.btn);
        bind.finish();
        box.findViewById(R.id.btnDisband).performClick();
        Activity unbind = AppRunner.follow(box);
        tap(unbind, "BTL-C00002", R.id.btn);
        // the cloud keeps it: the list read again
        home.sendBroadcast(new android.content.Intent("updateKey"));
        AppRunner.await(1500);
        // After the reload, the cloud's bindings show the newly bound lock on the box and the
        // unbound one without a network.
        assertEquals("netbox-bind", SessionManager.deviceInfoMap.get("BTL-A00001").get("eq_network"));
        assertNull(SessionManager.deviceInfoMap.get("BTL-C00002").get("eq_network"));
    }

    @Test
    public void theNetBoxIsRenamedAndDeletedOnItsPage() {
        Activity_Device_NetBox_Controller controller = controller("netbox-page", "Office");
        controller.findViewById(R.id.btnRight).performClick();
        Activity box = AppRunner.follow(controller);
        box.findViewById(R.id.btnRename).performClick();
        EditTextDialog name = (EditTextDialog) ShadowDialog.getLatestDialog();
        name.inputView.setText("Hall box");
        name.confirmButton.performClick();
        AppRunner.await(100);
        assertEquals("Hall box", ((TextView) box.findViewById(R.id.textActionbarTitle)).getText().toString());
        // The new name reaches both the title bar and the session's stored device.
        assertEquals("Hall box", SessionManager.getDeviceBean2("netbox-page").getName());
        box.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppRunner.await(100);
        assertTrue(box.isFinishing());
        // Deleting the box closes its page and removes it from the session.
        assertNull(SessionManager.getDeviceBean2("netbox-page"));
    }
}
