// Stand-in for the Tuya SDK's internal com.tuya.smart.common.SessionIdProvider: one random 3-byte session id for
// the mesh commands of this run.
package com.tuya.smart.common;

import java.util.Random;

public class SessionIdProvider {
    private static final SessionIdProvider INSTANCE = new SessionIdProvider();
    private final int sessionId = new Random().nextInt(0x1000000);

    public static SessionIdProvider getInstance() {
        return INSTANCE;
    }

    public int getSessionId() {
        return sessionId;
    }
}
