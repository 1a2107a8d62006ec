// Stand-in for the TTLock Android SDK class com.ttlock.bl.sdk.device.WirelessKeypad (SDK not served).
package com.ttlock.bl.sdk.device;

public class WirelessKeypad extends TTDevice {
}
