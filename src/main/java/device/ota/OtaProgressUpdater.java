/*
 * Runnable that copies one progress value, held as a short, into the OTA activity's progress bar,
 * reaching it through the given BleCallback's activity field.
 */
package device.ota;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;

public class OtaProgressUpdater implements Runnable {
    public final BT_Activity_OTA.BleCallback owner;
    public final short progress;

    public OtaProgressUpdater(BT_Activity_OTA.BleCallback owner, short progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void run() {
        owner.activity.progressBar.setProgress(progress);
    }

}
