/*
 * Updates a simulated lock's firmware from the cloud through the OTA screen. The screen reads the
 * cloud's image, compares its version, and writes the image to the lock block by block. open
 * reaches the screen from the lock's settings and answers its storage permission request by hand.
 * Each test then checks the written image, or a refusal, against cloud.server.firmware().
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.metalwareplus.elock.R;

import locksim.LockSimulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class BT_Activity_OTATest {
    @Rule
    public StandInCloud cloud = new StandInCloud();
    /**
     * JUnit builds a new instance for each test method, so each test places its own lock.
     */
    private final LockSimulator side = AppRunner.placeLock(new LockSimulator("BTL-K00006", "5A3C9E06", "C0:FF:EE:00:00:06", "Asia/Shanghai"));

    // the admin opens the update page of his lock from its settings and lets it use the phone's storage
    private BT_Activity_OTA open() {
        // The Download folder under external storage is created so that it exists before the
        // screen opens.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        BT_Activity_OTA ota = (BT_Activity_OTA) BT_Activity_Device_CardTest.open(
                BT_Activity_Device_MoreSettingsTest.settings(AppRunner.signInByPhone("13800000002", "test5678"), "Side door"), R.id.btnOTA);
        ShadowActivity.PermissionsRequest asked = shadowOf(ota).getLastRequestedPermission();
        // a user can grant the storage it asks for: Android 13 gives it to no app targeting 33 or later
        assertTrue(ota.getApplicationInfo().targetSdkVersion < 33 && ota.getApplicationInfo().hasRequestedLegacyExternalStorage());
        // Grants what was asked and then reports the result as the system would. A new int array
        // is all zeros, and 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        ota.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        AppRunner.await(3000);
        return ota;
    }

    @Test
    public void theCloudsNewerFirmwareIsDownloadedCheckedAndWrittenToTheLockBlockByBlock() {
        BT_Activity_OTA ota = open();
        // The screen shows the cloud image's version and makes the update panel visible.
        assertEquals("New version found: 00020001", ota.versionText.getText().toString());
        assertEquals(View.VISIBLE, ota.updateInfoLayout.getVisibility());

        ota.updateButton.performClick();
        AppRunner.await(3000);
        assertArrayEquals(cloud.server.firmware(), side.image);
        assertEquals(100, ota.progressBar.getProgress());
        assertTrue(ota.infoText.getText().toString(), ota.infoText.getText().toString().contains("Bytes: 128"));
    }

    @Test
    public void anImageWithoutAKnownIdIsRefused() {
        cloud.server.firmwareId = "ABCD";
        BT_Activity_OTA ota = open();
        // The image is refused with the latest-version toast, and the update panel stays hidden.
        assertEquals("This is already the latest version", AppRunner.toast());
        assertEquals(View.GONE, ota.updateInfoLayout.getVisibility());
    }

    @Test
    public void blocksPastTheFirst256CarryTheHighByteOfTheirIndex() {
        // 16 × 260 = 4160 bytes. With 16-byte blocks that makes 260 blocks, four of them past
        // index 255.
        cloud.server.firmwareSize = 16 * 260;
        BT_Activity_OTA ota = open();
        ota.updateButton.performClick();
        // Polls up to 3000 times, idling the looper and sleeping 5 ms on each pass, and stops as
        // soon as the lock's image matches the cloud's.
        for (int i = 0; i < 3000 && !Arrays.equals(cloud.server.firmware(), side.image); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AppRunner.sleep(5);
        }
        assertArrayEquals(cloud.server.firmware(), side.image);
    }
}
