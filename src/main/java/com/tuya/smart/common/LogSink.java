/*
 * Destination that receives one log message with its level and tag.
 */
package com.tuya.smart.common;

public interface LogSink {
    void write(int level, String tag, String msg);
}
