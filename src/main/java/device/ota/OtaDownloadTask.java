/*
 * Decides whether a lock firmware update is offered and fetches the image when needed.
 * OtaUpgradeCallback stores the server's UploadInfo in activity.connector and posts this task; if
 * connector and controller names differ and no file is held yet, a background thread downloads the
 * image, reads a version from its header into connector.checksum, stores the file and runs a new
 * task. That second pass shows the new-version panel when connector.name plus version equals that
 * header version, and otherwise reports the version as current and disconnects BLE.
 */
package device.ota;

import android.view.View;

import app.device.model.UploadInfo;
import app.lock.util.StringHelper;
import app.util.ActivityUtils;

import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.metalwareplus.elock.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class OtaDownloadTask implements Runnable { //executed in UI thread

    /**
     * Shared state: connector, controller, firmwareFile and the views are all read and written
     * through this activity.
     */
    public final BT_Activity_OTA activity;

    public OtaDownloadTask(BT_Activity_OTA activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UploadInfo connector = activity.connector;
        UploadInfo controller;
        // Assigning controller inside the test lets the else branch tell which value was missing;
        // a set connector.file marks the pass after a download.
        if (connector != null && (controller = activity.controller) != null && connector.file != null) {
            if (!connector.name.equals(controller.name) &&
                    (activity.connector.name + activity.connector.version).equals(activity.connector.checksum)) {
                activity.pageHelper.dismiss();
                // The downloaded file becomes firmwareFile and the header version is shown through
                // the findNewVersion format before the update panel appears.
                activity.firmwareFile = activity.connector.file;
                long firmwareLength = activity.firmwareFile.length();
                activity.versionText.setText(String.format(activity.getAppString(R.string.findNewVersion), activity.connector.checksum));
                activity.updateInfoLayout.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            // A missing connector or controller ends the task silently, with no toast and BLE
            // still connected.
            if (connector == null) {
                return;
            }
            controller = activity.controller;
            if (controller == null) {
                return;
            }
            if (!connector.name.equals(controller.name)) {
                // Network and file work run on a new thread so the UI thread is not blocked; every
                // view change is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The folder is storage path + Download/ + package name; mkdir creates
                        // only this last level, so the Download parent must exist.
                        File dir = new File(ActivityUtils.getStoragePath() + "Download/" + MyBaseApplication.instance.getPackageName() + "/");
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        String path = ActivityUtils.getStoragePath() + "Download/" + MyBaseApplication.instance.getPackageName() + "/"
                                + activity.connector.fileName;
                        String url = activity.connector.downloadUrl;

                        // Maps progress to the dialog: any done differing from total shows (
                        // done/total ), while equal values show nothing unless total is -1, which
                        // toasts otaFail and disconnects.
                        class ProgressListener {
                            void onProgress(final long done, final long total) {
                                if (done != total) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.pageHelper.setMessage(StringHelper.newBuilderWith("( ").append(done).append("/")
                                                    .append(total).append(" )").toString());
                                        }
                                    });
                                } else if (total == -1L) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.showToast(R.string.otaFail);
                                            activity.bleManager.disconnectDevice();
                                        }
                                    });
                                }
                            }
                        }
                        final ProgressListener listener = new ProgressListener();

                        // An earlier file at the path is removed so the append-mode stream below
                        // starts from an empty file.
                        File target = new File(path);
                        if (target.exists()) {
                            target.delete();
                        }
                        File downloaded = null;
                        try {
                            byte[] buffer = new byte[512];
                            InputStream input = null;
                            OutputStream output = null;
                            try {
                                URLConnection connection = new URL(url).openConnection();
                                // Identity encoding asks for an uncompressed body so
                                // getContentLength counts the same bytes as the loop; when no
                                // length is sent, total is -1 and the dialog shows counts out of
                                // -1.
                                connection.setRequestProperty("Accept-Encoding", "identity");
                                long total = connection.getContentLength();
                                input = connection.getInputStream();
                                target.createNewFile();
                                output = new FileOutputStream(target, true);
                                long done = 0L;
                                int read;
                                // Example with full 512-byte reads of a 1300-byte file: chunks
                                // 512, 512, 276 post (512/1300) and (1024/1300), then
                                // onProgress(0,0) at 1300, which changes nothing.
                                while ((read = input.read(buffer, 0, 512)) != -1) {
                                    done += (long) read;
                                    output.write(buffer, 0, read);
                                    if (done != total) {
                                        listener.onProgress(done, total);
                                    } else {
                                        listener.onProgress(0L, 0L);
                                    }
                                }
                                output.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                target = null;
                            } finally {
                                if (input != null) {
                                    input.close();
                                }
                                if (output != null) {
                                    output.close();
                                }
                            }
                            downloaded = target;
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.onProgress(-1L, -1L);
                        }

                        final File result = downloaded;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null) {
                                    UploadInfo info = activity.connector;
                                    // Holding the file makes the next pass of this task take the
                                    // first branch instead of downloading again.
                                    info.file = result;
                                    String version = null;
                                    try {
                                        byte[] header = new byte[16];
                                        InputStream stream = new FileInputStream(result);
                                        // Only files with more than 16 bytes available are parsed;
                                        // smaller ones leave version null.
                                        if (stream.available() > 16) {
                                            stream.read(header, 0, 16);
                                            stream.close();
                                            // bytes 8..11 of the header hold the image tag ("BBBB" or "SSSS")
                                            byte[] tag = new byte[4];
                                            System.arraycopy(header, 8, tag, 0, 4);
                                            new StringBuilder(5)
                                                    .append(String.format("%02X ", tag[0]))
                                                    .append(String.format("%02X ", tag[1]))
                                                    .append(String.format("%02X ", tag[2]))
                                                    .append(String.format("%02X", tag[3]));
                                            int type;
                                            // All four tag bytes must be 66 for type 1 or all 83
                                            // for type 2; any other tag gives type 0 and no
                                            // version.
                                            if (tag[0] == 66 && tag[1] == 66 && tag[2] == 66 && tag[3] == 66) {
                                                type = 1;
                                            } else if (tag[0] == 83 && tag[1] == 83 && tag[2] == 83 && tag[3] == 83) {
                                                type = 2;
                                            } else {
                                                type = 0;
                                            }
                                            // a known image carries its version in bytes 5, 4, 15 and 14
                                            if (type == 1 || type == 2) {
                                                // Each byte becomes two uppercase hex digits in the
                                                // order 5, 4, 15, 14; bytes 5=0x01, 4=0x02, 15=0x0A,
                                                // 14=0x0B give 01020A0B.
                                                version = new StringBuilder(5)
                                                        .append(String.format("%02X", header[5]))
                                                        .append(String.format("%02X", header[4]))
                                                        .append(String.format("%02X", header[15]))
                                                        .append(String.format("%02X", header[14]))
                                                        .toString();
                                            }
                                        } else {
                                            stream.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        activity.showToast(R.string.otaFail);
                                        activity.bleManager.disconnectDevice();
                                        return;
                                    }
                                    // A null version makes the next pass fail its equality test
                                    // and report the version as current.
                                    info.checksum = version;
                                    // Called from the UI thread, runOnUiThread runs the new task
                                    // at once, which then reaches the comparison in the first
                                    // branch.
                                    activity.runOnUiThread(new OtaDownloadTask(activity));
                                } else {
                                    activity.showToast(R.string.otaFail);
                                    activity.bleManager.disconnectDevice();
                                }
                            }
                        });
                    }
                }).start();
                return;
            }
        }
        // Common end for every case that offers no update: equal names, a failed version match, or
        // a first branch whose test fails.
        activity.showToast(R.string.versionIsLast);
        activity.bleManager.disconnectDevice();
    }
}
