/*
 * Uploads an encrypted local log file to the log report API in chunks and deletes it once all of
 * it is sent. startUpload checks the upload conditions and runs uploadFile on the calling thread,
 * blocking that thread. uploadFile reads and decrypts a chunk, then sends it through uploadChunk,
 * which waits on a fresh UploadLatch until the reporter's callback marks success or failure. The
 * byte offset reached is saved in preferences, so an interrupted pass resumes where it stopped,
 * and stop releases any waiting latch.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.android.common.utils.EncyptionUtils;
import com.tuya.smart.android.common.utils.FileUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LogUploader implements Uploader {

    private static final String TAG = "LogUpload";
    private static final int BUFFER_SIZE = 4 * 1024;
    private final int threadCount;
    private final String logPath;
    private final boolean wifiOnly;
    private final boolean debug;
    /**
     * Base64 MD5 of logPath, used as the preferences key for the saved offset, so each log path
     * has its own resume point.
     */
    private String progressKey;
    private int retryCount;
    private Context context;
    private LogReporter reporter;
    private boolean uploading;
    /**
     * Replaced for every send attempt; the result listener reads the current one through getLatch
     * when the response arrives.
     */
    private LogUploader.UploadLatch latch;

    public LogUploader(LogUploadBuilder builder) {
        this.logPath = builder.getPath();
        this.threadCount = builder.getThreadCount();
        this.context = builder.getContext();
        this.wifiOnly = builder.isWifiOnly();
        this.retryCount = builder.getRetryCount();
        this.debug = builder.isDebug();
        progressKey = MD5Util.md5AsBase64(logPath);
    }

    public static UploadLatch getLatch(LogUploader logUploader) {
        return logUploader.latch;
    }

    // Reads lines from the given position until about BUFFER_SIZE characters are collected;
    // readSize[0] receives the number of bytes consumed
    private static String readChunk(File file, int position, int[] readSize) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(position);
            String line;
            StringBuilder builder = new StringBuilder();
            readSize[0] = 0;
            // The size test uses the decrypted text, and the loop stops only after the line that
            // reaches BUFFER_SIZE, so a chunk can exceed 4096 characters by up to one line.
            while (builder.length() < BUFFER_SIZE && (line = raf.readLine()) != null) {
                L.d(TAG, "readData: " + line);
                // Counts each line as its characters plus two for the line ending; a 30-character
                // line advances the offset by 32.
                readSize[0] += line.length() + 2;
                builder.append(decryptLine(line)).append("\n");
            }
            return builder.toString();
        } catch (IOException e) {
            // A null here makes uploadFile stop with the offset kept, so the chunk is read again
            // next time.
            return null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String decryptLine(String readLine) {
        return EncyptionUtils.decryptAes(readLine,
                PreferencesUtil.getGlobalPrefrencesKey("log"));
    }

    private void uploadFile(File file) {
        int position = PreferencesUtil.getInt(progressKey);
        long length = file.length();
        int[] readSize = new int[1];
        while (position < length) {
            String data = readChunk(file, position, readSize);
            if (data == null) return;
            // An empty chunk means no line could be read, and the loop exits to cleanUp as if the
            // file were finished.
            if (TextUtils.isEmpty(data)) break;

            // Each attempt can block up to 100 seconds, so with the default of three retries a
            // failing chunk holds the thread for up to 300 seconds.
            for (int i = 0; i < retryCount; i++) {
                uploadChunk(data);
                if (latch.isSuccess()) break;
            }

            // When every retry fails, the offset and the file stay as they are, so the same chunk
            // is sent on the next startUpload.
            if (!latch.isSuccess()) return;

            L.d(TAG, data);
            position += readSize[0];
            // Saving after each acknowledged chunk lets a later pass skip data that was already
            // sent.
            PreferencesUtil.set(progressKey, position);

            // The conditions are checked again between chunks, so losing Wi‑Fi ends the pass with
            // the progress kept.
            if (!canUpload()) return;
        }
        // Reached when the offset reaches the file length or an empty chunk is read.
        cleanUp(file);
    }

    private void cleanUp(File file) {
        FileUtil.deleteFileSafely(file);
        PreferencesUtil.remove(progressKey);
        uploading = false;
    }

    private void uploadChunk(String data) {
        // A new latch per attempt resets the success flag to false.
        latch = new UploadLatch(1);
        try {
            sendChunk(data);
            // If no callback arrives within the timeout, isSuccess stays false and the attempt
            // counts as failed.
            latch.await(100, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendChunk(String data) {
        L.d(TAG, "uploadLog");

        // Both callbacks set the flag before countDown, so the waiting thread sees the result once
        // await returns.
        reporter.reportLog(data, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean businessData, String businessSource) {
                getLatch(LogUploader.this).setSuccess(false);
                getLatch(LogUploader.this).countDown();
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean businessData, String businessSource) {
                getLatch(LogUploader.this).setSuccess(true);
                getLatch(LogUploader.this).countDown();
            }
        });
    }

    private boolean canUpload() {
        // True when the log file exists and, if wifiOnly is set, Wi‑Fi is connected.
        return FileUtil.isExists(logPath) && !(wifiOnly && !NetworkUtil.isWifiConnected(context));
    }

    @Override
    public void startUpload() {
        File logFile = new File(logPath);
        L.d(TAG, "startUpload: " + logPath + " size: " +
                logFile.length());
        // Calls made during a running pass are ignored; the flag is cleared when the pass ends or
        // on stop.
        if (uploading) return;

        if (!canUpload()) return;

        if (!logFile.exists()) return;
        uploading = true;
        reporter = new LogReporter();
        uploadFile(logFile);
        // Cleared here as well because uploadFile can return early without reaching cleanUp.
        uploading = false;
    }

    @Override
    public void stop() {
        uploading = false;
        if (reporter != null) reporter.onDestroy();
        // Counting down wakes a thread blocked in uploadChunk.
        if (latch != null) latch.countDown();
    }

    public static class UploadLatch extends CountDownLatch {
        private boolean success;

        public UploadLatch(int count) {
            super(count);
        }

        public void releaseAll(){
            // Counts down until zero, so every waiter is released whatever the starting count was.
            while (0 < getCount()) {
                countDown();
            }
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
