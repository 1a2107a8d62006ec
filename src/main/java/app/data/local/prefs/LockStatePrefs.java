package app.data.local.prefs;

import app.account.SessionManager;

/**
 * The state the app last put each lock in (true = opened), kept with the lock's settings.
 */
public class LockStatePrefs {

    public static void saveLockState(String eqId, boolean opened) {
        SessionManager.saveLockSetting(eqId, "LockState", String.valueOf(opened));
    }
}
