/*
 * Drives the send-key screen end to end against a local lock cloud. The signed-in owner sends
 * three keys: a permanent key by typed number, a time-limited key to an address-book contact, and
 * a permanent key to an account read from a QR image. The last recipient then signs in and finds
 * the lock on his home. Setup starts the server and points the session at it before any sign-in;
 * teardown stops it and restores the saved default zone. The phone runs on New York time while the
 * lock keeps Shanghai time, so a key window shifted by the phone's zone would fail the
 * time-limited check. qrImage gives the scan step a real PNG file to decode.
 */
package com.drasalin.elock.activity.main.next.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.device.sharekey.ShareKeyFragment;
import app.device.sharekey.ShareKeyFragment2;
import app.net.api.UserSession;

import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.metalwareplus.elock.R;

import lockcloud.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.TimeZone;

import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendKeyTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and the accounts
     * added in one never carry over to another.
     */
    LockCloudServer server = new LockCloudServer();
    /**
     * Captured when the instance is built, before start() changes the default, so stop() can
     * restore the zone that later tests in the same JVM expect.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception {
        server.start();
        // Must be set before signInByPhone so that every request the test makes reaches this
        // server.
        UserSession.instance.baseUrl = server.baseUrl();
        // the phone is in another zone than the lock (Asia/Shanghai)
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void stop() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void keysGoToTypedPickedAndScannedAccountsWhoThenSeeTheLock() throws Exception {
        // The UK account exists so the +44 send succeeds; only the second account's uid is kept,
        // because the QR payload carries it.
        server.addAccount("44-7700900123", "uk123456");
        int uid = server.addAccount("86-13800000009", "test9999");
        Activity home = AppRunner.signInByPhone("13800000001", "test1234");

        // unlimited, typed, the country code picked; malformed and own accounts refused
        Activity_SendKey send = (Activity_SendKey) Screens.openFromHome(home, "Front door", R.id.btnMenu1);
        ShareKeyFragment unlimited = (ShareKeyFragment) send.fragments.get(0);
        // Letters in the number fail the format check, and the toast is read right after the
        // click.
        unlimited.usernameField.setText("1380000abc");
        unlimited.submitButton.performClick();
        assertEquals(send.getString(R.string.usernameFormatError), Screens.toast());
        // The owner's own number is refused with a message different from the format error.
        unlimited.usernameField.setText("13800000001");
        unlimited.submitButton.performClick();
        assertEquals(send.getString(R.string.cannotSendSelf), Screens.toast());
        unlimited.areaCodeView.performClick();
        Activity_Country country = (Activity_Country) AppRunner.follow(send);
        // Filtering by "Kingdom" narrows the country list so the +44 row can be found and clicked.
        country.searchEditText.setText("Kingdom");
        Screens.clickRow(country.recyclerView, "+44");
        // Hands the picked code back to the send screen, which joins it to the typed number to
        // give the 44-7700900123 account seen in the key list.
        Screens.returnResult(send, country);
        unlimited.usernameField.setText("7700900123");
        unlimited.submitButton.performClick();
        Activity keys = Screens.settle(send);
        // The describe text is passed as the message, so a failure shows the whole screen.
        assertTrue(AppRunner.describe(keys), AppRunner.describe(keys).contains("44-7700900123\n  [Permanent]"));
        keys.findViewById(R.id.btnBack).performClick();

        // time-limited, to a contact of the address book
        send = (Activity_SendKey) Screens.openFromHome(home, "Front door", R.id.btnMenu1);
        // Switches to the second page; index 1 of fragments is the time-limited form.
        send.findViewById(R.id.btnTimeLimit).performClick();
        ShareKeyFragment2 timed = (ShareKeyFragment2) send.fragments.get(1);
        timed.addressBookButton.performClick();
        Activity_AddressBook book = (Activity_AddressBook) AppRunner.follow(send);
        book.findViewById(R.id.btnRight).performClick();
        Dialog add = Screens.dialog();
        ((EditText) add.findViewById(R.id.editText1)).setText("alice@example.com");
        ((EditText) add.findViewById(R.id.editText2)).setText("Alice");
        // Saves the contact, which then appears as a row keyed by its email.
        add.findViewById(R.id.btnConfirm).performClick();
        Screens.clickRow(book.recyclerView, "alice@example.com");
        Screens.returnResult(send, book);
        timed.submitButton.performClick();
        keys = Screens.settle(send);
        // the window is the lock's local time: the picked day from 00:00 to 23:59
        ListView list = keys.findViewById(R.id.recordList);
        // Opens the third row's details; its date must equal the start date the form showed, and
        // its times must cover the whole day.
        list.getChildAt(2).performClick();
        Dialog details = Screens.dialog();
        assertEquals(timed.startDateText.getText(), ((TextView) details.findViewById(R.id.textDate1)).getText());
        // Had the New York zone been applied to the lock's Shanghai-time window, these times would
        // not read 00:00 and 23:59.
        assertEquals("00:00 23:59", ((TextView) details.findViewById(R.id.textTime0)).getText() + " " + ((TextView) details.findViewById(R.id.textTime00)).getText());
        details.dismiss();
        keys.findViewById(R.id.btnBack).performClick();

        // unlimited, to the account of a scanned QR code
        send = (Activity_SendKey) Screens.openFromHome(home, "Front door", R.id.btnMenu1);
        unlimited = (ShareKeyFragment) send.fragments.get(0);
        // Granted up front so the scanner opens without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's media player plays the scanner's beep once told how long it is
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // the first commit hides this button; its listener is wired
        unlimited.qrScanButton.performClick();
        Activity_QrScan scan = (Activity_QrScan) AppRunner.follow(send);
        // This button starts a picker activity; its result is supplied below in place of a real
        // gallery.
        scan.findViewById(R.id.btn).performClick();
        // Base64 of a JSON object holding the full account name and the uid captured at the top.
        String payload = Base64.getEncoder().encodeToString(("{\"username\":\"86-13800000009\",\"uid\":" + uid + "}").getBytes());
        // Answers the scanner's pending request with a file URI of a QR image that carries the
        // payload, as a gallery would.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrImage(payload))));
        // Gives the scanner time to decode the image and play its 200 ms beep before its result is
        // taken.
        AppRunner.await(200);
        Screens.returnResult(send, scan);
        // The field holds only the national part; the 86- prefix of the scanned name is not in it.
        assertEquals("13800000009", unlimited.usernameField.getText().toString());
        unlimited.submitButton.performClick();
        Screens.settle(send).findViewById(R.id.btnBack).performClick();

        // the recipient signs in and has the lock on his home
        home.findViewById(R.id.menu1).performClick();
        // Opens the account screen from the home menu and logs out; the wait lets sign-out finish
        // before the next sign-in.
        AppRunner.follow(home).findViewById(R.id.btnLogOut).performClick();
        AppRunner.await(1500);
        home = AppRunner.signInByPhone("13800000009", "test9999");
        // The recipient's home lists the owner's lock by name, so the scanned send reached the
        // cloud.
        assertTrue(AppRunner.describe(home), AppRunner.describe(home).contains("Front door"));
    }

    /**
     * Writes the text as a 300 by 300 black-on-white QR code to a temporary PNG and returns that
     * file.
     */
    static File qrImage(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Each module of the matrix becomes one pixel: opaque black for a set bit, opaque white
        // otherwise.
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++)
                bitmap.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect and the decoder sees
            // the exact pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
