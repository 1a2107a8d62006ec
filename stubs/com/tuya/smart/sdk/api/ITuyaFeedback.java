// Stand-in for the Tuya Home SDK type com.tuya.smart.sdk.api.ITuyaFeedback (only named).
package com.tuya.smart.sdk.api;

public interface ITuyaFeedback {
}
