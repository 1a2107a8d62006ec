/*
 * Adapts a LogWriter to the LogFilter contract, passing every message to the writer and accepting
 * every level and tag.
 */
package com.tuya.smart.common;

public class WriterLogFilter implements LogFilter {
    private final LogWriter writer ;

    public WriterLogFilter(LogWriter writer) {
        this.writer = Preconditions.checkNotNull(writer);
    }

    public WriterLogFilter() {
        // The no-argument form takes the writer from the shared LoggerFactory instance.
        this.writer = LoggerFactory.getInstance().getLogWriter();
    }

    @Override
    public void write(int level, String tag, String msg) {
        writer.write(level, tag, msg);
    }

    @Override
    public boolean isLoggable(int level, String tag) {
        return true;
    }
}
