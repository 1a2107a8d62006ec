/*
 * Drives the add-device flow from the QR button to the finished screen. The test places a
 * simulated lock, signs in, lets the picker ask for the camera, and then feeds the scan screen a
 * generated QR picture. It hands the scan's result back to the picker by hand. asked supplies the
 * request that has to be answered, and qrPicture supplies the picture that answers it. The
 * StandInCloud rule field is active for every test.
 */
package com.drasalin.elock.activity.main.next.device.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class Activity_Add_ModelSelectTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    /** What the screen asked another app for last (a permission, a picture), taken off the lists of started screens. */
    static Intent asked(Activity screen) {
        // Takes the next entry off the application's started-activity list as well. Without this,
        // the following AppRunner.follow would treat this request as a newly opened screen.
        shadowOf(screen.getApplication()).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** A picture of a QR code holding the text. */
    static Uri qrPicture(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        // Each of the 240 × 240 pixels is black (0) where the matrix bit is set and white
        // (0xFFFFFF) otherwise.
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++)
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        // The image is written to a temporary PNG so it can be returned as a file Uri, the way a
        // picked picture arrives.
        File file = File.createTempFile("lockqr", ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    @Test
    public void theLockWhoseIdAQrCodeHoldsIsAddedOnceFoundWhenTheCameraIsAllowed() throws Exception {
        LockSimulator lock = AppRunner.placeLock(new LockSimulator("BTL-A00042", "00000000", "C0:FF:EE:00:00:42", "Asia/Shanghai"));
        lock.setting = true;
        Activity picker = Activity_AddDevice_BTLTest.picker(AppRunner.signInByPhone("13800000001", "test1234"));
        // the camera is asked for first; the user taps again once he allowed it
        picker.findViewById(R.id.btnQrScan).performClick();
        // The first tap only requests the camera permission; no scan screen is opened yet.
        assertEquals(Manifest.permission.CAMERA, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        asked(picker);
        // With the request taken off both lists, follow finds no new screen and returns the picker
        // itself.
        assertSame(picker, AppRunner.follow(picker));
        shadowOf(picker.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        picker.findViewById(R.id.btnQrScan).performClick();
        Activity scan = AppRunner.follow(picker);

        scan.findViewById(R.id.btn).performClick();
        // The QR text is the Base64 form of a small JSON object that names the placed lock's id.
        String qr = Base64.getEncoder().encodeToString("{\"deviceName\":\"BTL-A00042\"}".getBytes());
        shadowOf(scan).receiveResult(asked(scan), Activity.RESULT_OK, new Intent().setData(qrPicture(qr)));
        AppRunner.await(100);
        // The scan screen's result code and data are delivered to the picker explicitly, keyed by
        // the intent that started the scan.
        shadowOf(picker).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Activity add = AppRunner.follow(picker);
        assertEquals("BTL-A00042", ((Activity_AddDevice_BTL) add).presetDevice);
        // no tap: the lock is added as soon as the scan finds it
        AppRunner.await(3000);
        // After the 3000 ms wait the add screen is closing and the lock's setting flag has been
        // cleared, with no tap in between.
        assertTrue(add.isFinishing());
        assertFalse(lock.setting);
        assertEquals(Activity_Add_Finish.class, AppRunner.follow(add).getClass());
    }
}
