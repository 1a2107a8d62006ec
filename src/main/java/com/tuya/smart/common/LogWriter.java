/*
 * Receiver for a leveled, tagged log message, as used by WriterLogFilter.
 */
package com.tuya.smart.common;

public interface LogWriter {
    void write(int level, String tag, String msg);
}
