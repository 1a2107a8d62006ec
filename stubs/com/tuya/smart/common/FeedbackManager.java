// Stand-in for the Tuya SDK's internal com.tuya.smart.common.FeedbackManager (no feedback call is made).
package com.tuya.smart.common;

import com.tuya.smart.sdk.api.ITuyaFeedback;

public class FeedbackManager implements ITuyaFeedback {
    private static final FeedbackManager INSTANCE = new FeedbackManager();

    public static ITuyaFeedback getInstance() {
        return INSTANCE;
    }
}
