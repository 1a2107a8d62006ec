/*
 * Routes log text through an Android Handler so the file writing runs on that handler's looper
 * thread instead of the caller's. write packs each message into a Message. LogFileHandler, when
 * used as that handler, appends each message's text to numbered logs_N.csv files in its directory
 * and moves to the next number once the newest file reaches maxFileSize. Messages are handled one
 * at a time in posting order.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class HandlerLogSink implements com.tuya.smart.common.LogSink {
    private final Handler handler;

    public HandlerLogSink(Handler handler) {
        this.handler = Preconditions.checkNotNull(handler);
    }

    @Override
    public void write(int level, String tag, String msg) {
        Preconditions.checkNotNull(msg);
        // The level becomes Message.what and the text becomes obj; the tag is not carried in the
        // message.
        Message message = handler.obtainMessage(level, msg);
        handler.sendMessage(message);
    }

    public static class LogFileHandler extends Handler {

        private final String logDir;
        /**
         * Size limit in bytes, compared with File.length of the newest existing file.
         */
        private final int maxFileSize;

        public LogFileHandler(Looper looper, String logDir, int maxFileSize) {
            super(Preconditions.checkNotNull(looper));
            this.logDir = Preconditions.checkNotNull(logDir);
            this.maxFileSize = maxFileSize;
        }

        // Returns the last existing log file, or the next free one once it has reached maxFileSize
        private File getLogFile(String logDir, String fileNamePrefix) {
            Preconditions.checkNotNull(logDir);
            Preconditions.checkNotNull(fileNamePrefix);
            File dirFile = new File(logDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            int i = 0;
            File bigFile = null;
            // Walks logs_0.csv, logs_1.csv and so on until a name is missing, so bigFile ends as
            // the highest existing number.
            File logFile = new File(dirFile, String.format("%s_%s.csv", fileNamePrefix, i));
            while (logFile.exists()) {
                bigFile = logFile;
                logFile = new File(dirFile, String.format("%s_%s.csv", fileNamePrefix, ++i));
            }
            if (bigFile != null) {
                // Example with maxFileSize 4096: if logs_0 and logs_1 exist and logs_1 holds 5000
                // bytes, logs_2 is returned; at 100 bytes logs_1 is reused; with no files at all,
                // logs_0 is returned.
                return (bigFile.length() >= maxFileSize) ? logFile : bigFile;
            }
            return logFile;
        }

        private void writeLog(FileWriter wc, String msg) throws IOException {
            Preconditions.checkNotNull(wc);
            Preconditions.checkNotNull(msg);
            wc.append(msg);
        }

        @Override
        public void handleMessage(Message msg) {

            String log = (String) msg.obj;
            File logFile = getLogFile(logDir, "logs");
            FileWriter fileWriter = null;
            try {
                // Each message opens the file in append mode and closes it again, and no newline
                // is added, so the text is appended exactly as sent.
                fileWriter = new FileWriter(logFile, true);
                writeLog(fileWriter, log);
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
