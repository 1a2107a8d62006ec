/*
 * Runnable that writes one snapshot of transfer time and byte counts into the OTA activity's info
 * text, reaching the activity through the BleCallback owner.
 */
package device.ota;

import app.lock.util.StringHelper;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;

public class OtaStatusUpdater implements Runnable {
    public final BT_Activity_OTA.BleCallback owner;
    public final int elapsedSec;
    public final int totalSec;
    public final long bytesDone;
    public final int bytesPerSec;

    public OtaStatusUpdater(BT_Activity_OTA.BleCallback owner, int elapsedSec, int totalSec, long bytesDone, int bytesPerSec) {
        this.owner = owner;
        this.elapsedSec = elapsedSec;
        this.totalSec = totalSec;
        this.bytesDone = bytesDone;
        this.bytesPerSec = bytesPerSec;
    }

    @Override
    public void run() {
        // Example: elapsedSec 12, totalSec 60, bytesDone 6144 and bytesPerSec 512 give Time: 12 /
        // 60 sec    Bytes: 6144 (512/sec).
        String infoText = StringHelper.newBuilderWith(String.format("Time: %d / %d sec", elapsedSec, totalSec))
                .append(String.format("    Bytes: %d (%d/sec)", bytesDone, bytesPerSec)).toString();
        owner.activity.infoText.setText(infoText);
    }
}
