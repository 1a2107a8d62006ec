/*
 * Runs a camera QR scanner screen that hands the decoded text back to its caller, and can also
 * decode a picture picked from the gallery. The camera opens only once the preview surface exists:
 * onResume either opens it at once or waits for surfaceCreated, and hasSurface records which case
 * applies. Decoded frames arrive in handleDecodeResult, which plays the beep and vibration, stops
 * the ScanManager and finishes with the text. onPause stops the decode thread and releases the
 * shared CameraManager camera, and onDestroy stops the scan scheduler and frees the beep player.
 */
package com.drasalin.elock.activity.main.other;

import app.util.ActivityUtils;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import app.base.util.ImageFileUtils;
import com.core.widget.scan.camera.CameraManager;
import com.core.widget.scan.camera.FocusCallbackHolder;
import com.core.widget.scan.camera.PreviewCallbackHolder;
import com.core.widget.scan.camera.TorchHelper;
import com.core.widget.scan.control.ScanManager;
import app.qrscan.decode.QrDecodeTask;

import com.base.widgets.zxing.decoding.CaptureActivityHandler;
import com.base.widgets.zxing.view.ViewfinderView;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.metalwareplus.elock.R;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

/**
 * 功能：扫描页
 */
public class Activity_QrScan extends MyBaseActivity implements SurfaceHolder.Callback {

    /**
     * Created by initCamera and set to null by onPause, so each resume after a pause builds a
     * fresh handler with a new decode thread.
     */
    public CaptureActivityHandler captureHandler;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, but left alone by onPause, so
     * onResume can open the camera at once when the surface is still alive.
     */
    public boolean hasSurface;// 根据这东西判断SurfaceView是否初始化
    /**
     * Recomputed in every onResume from the ringer mode before initBeepSound reads it.
     */
    public boolean playBeep;// 是否播放声音
    public boolean vibrate;// 是否震动

    /**
     * Null before initBeepSound builds it, after a failed load, and after onDestroy, which is why
     * handleDecodeResult checks it before playing.
     */
    public MediaPlayer beepPlayer;
    public static final int DEFAULT_FLAG = 0;


    public ViewfinderView viewfinderView;

    public ScanManager scanManager;


    @Override
    public void initData() {
        Application application = getApplication();
        // CameraManager is a process-wide singleton that is created only on first use; onPause
        // releases its camera but keeps the instance, so later scan screens reuse it.
        if (CameraManager.instance == null) {
            CameraManager.instance = new CameraManager(application);
        }
        hasSurface = false;

        scanManager = new ScanManager(Activity_QrScan.this);
        viewfinderView.setScanView(findViewById(R.id.scan_linker));

    }

    /**
     * Called with a decoded result or null. Feedback runs before the null check, so a null result
     * still beeps and vibrates but leaves the scan running and the page open.
     */
    public void handleDecodeResult(Result rawResult) {
        // 播放声音
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        // 震动
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }

        if (rawResult == null) {
            return;
        }

        // Stops the periodic scan before finishing, so no further frame is handed to the decoder.
        scanManager.cancelScan();

        String result = rawResult.getText();

        Intent it = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads the decoded text from the returned extras under the "result" key.
        bundle.putString("result", result);
        it.putExtras(bundle);

        setResult(RESULT_OK, it);
        finish();

    }

    private static final int IMAGE_CODE = 124;

    /**
     * Opens the system gallery. The chosen image comes back in onActivityResult under IMAGE_CODE.
     */
    public View.OnClickListener pickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filePath = ImageFileUtils.cacheDir;
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, IMAGE_CODE);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are passed only to the base class.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case IMAGE_CODE:
                    Uri uri = data.getData();
                    // A picked image is decoded by a task posted to the UI thread, not through the
                    // camera handler.
                    runOnUiThread(new QrDecodeTask(this, uri));
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onDestroy() {
        // 停止扫描定时任务
        ScanManager manager = this.scanManager;
        // Cancelling with interrupt also stops a scan tick that is already running. The executor
        // is then shut down so it accepts no new ticks.
        ScheduledFuture task = manager.scheduledTask;
        if (task != null) {
            task.cancel(true);
            manager.scheduledTask = null;
        }
        manager.executor.shutdown();
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        CaptureActivityHandler handler = this.captureHandler;
        // Teardown runs in a fixed order. First the handler is marked DONE. Then the preview stops
        // and the preview and focus callbacks drop their handler and message ids. Then the decode
        // thread is told to quit and is joined. Only after that are leftover result messages
        // removed.
        if (handler != null) {
            // 停止预览并结束解码线程
            handler.state = CaptureActivityHandler.State.DONE;
            CameraManager manager = CameraManager.instance;
            Camera camera = manager.camera;
            if (camera != null && manager.previewing) {
                // Outside one-shot mode the camera has a standing preview callback, which is
                // cleared before the preview stops.
                if (!manager.oneShotPreview) {
                    camera.setPreviewCallback(null);
                }
                manager.camera.stopPreview();
                PreviewCallbackHolder previewCallback = manager.previewCallback;
                previewCallback.handler = null;
                previewCallback.message = 0;
                FocusCallbackHolder focusCallback = manager.autoFocusCallback;
                focusCallback.handler = null;
                focusCallback.autoFocusMessage = 0;
                manager.previewing = false;
            }
            // The join waits for the decode thread to exit, so removing the succeeded and failed
            // messages afterwards also drops any the thread posted while quitting.
            Message.obtain(handler.decodeThread.getHandler(), R.id.quit).sendToTarget();
            try {
                handler.decodeThread.join();
            } catch (InterruptedException ignored) {
            }
            handler.removeMessages(R.id.decode_succeeded);
            handler.removeMessages(R.id.decode_failed);
            // Setting this to null lets the next initCamera create a new handler.
            captureHandler = null;
        }
        // 关闭摄像头
        CameraManager cameraManager = CameraManager.instance;
        // The torch is switched off before the camera is released. The field is then nulled so
        // nothing else in this class uses the released camera.
        if (cameraManager.camera != null) {
            TorchHelper.setTorch(false);
            cameraManager.camera.release();
            cameraManager.camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        // If the surface survived the pause, the camera is opened right away; otherwise
        // surfaceCreated opens it once the surface exists.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // PUSH_BUFFERS is the surface type that older camera previews need; newer Android
            // versions ignore it.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // 加载声音配置
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes both turn the beep off. Vibration stays on in every
        // ringer mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }


    @Override
    public void initView() {
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        TextView textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText("");
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void loadData() {
        findViewById(R.id.btn).setOnClickListener(pickImageListener);
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init(this, R.layout.activity_qr_scan);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * 初始化摄像头
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // If the camera cannot be opened, the method returns before any handler exists, so no
            // decode thread starts and nothing is reported.
            CameraManager.instance.openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // An existing handler is kept, so a resume that reopens the camera does not start a second
        // decode thread.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(Activity_QrScan.this, null, null);
        }
    }


    // 初始化声音
    private void initBeepSound() {
        // The player is built once and reused on later resumes while playBeep is true.
        if (playBeep && beepPlayer == null) {
            // Routes the hardware volume keys to the music stream that the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                file.close();
                beepPlayer.setVolume(0.9f, 0.9f);
                beepPlayer.prepare();
            } catch (IOException e) {
                // On a load failure the player is dropped, so handleDecodeResult skips the beep.
                beepPlayer = null;
            }
        }
    }

    // 声音播放完成回调
    public final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding after each play makes the next start play the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };


}
