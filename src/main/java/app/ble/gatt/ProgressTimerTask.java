/*
 * Timer task that adds 1000 ms to the manager's progress.elapsedMs on each run; reportProgress
 * divides that count by 1000 to get whole seconds.
 */
package app.ble.gatt;

import java.util.TimerTask;

public final class ProgressTimerTask extends TimerTask {
    @Override
    public void run() {
        manager.progress.elapsedMs = (int)((long) manager.progress.elapsedMs + 1000L);
    }

    public ProgressTimerTask(BleConnectionManager manager) {
        super();
        this.manager = manager;
    }

    public final BleConnectionManager manager;
}
