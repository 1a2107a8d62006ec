/*
 * Drives the scan loop on the UI thread as a small state machine. The constructor starts a decode
 * thread and the camera preview. Each decode outcome then either asks the camera for another frame
 * or hands the result to the scan activity. The state field gates restartPreviewAndDecode, so
 * repeated restart requests after a success issue only one new frame request. Auto-focus messages
 * point the camera's focus callback back at this handler while frames are being decoded.
 */
package com.base.widgets.zxing.decoding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;

import com.core.widget.scan.camera.CameraManager;
import lib.base.widget.scanner.decode.DecodeThread;
import lib.base.widget.scanner.overlay.ViewfinderResultPointCallback;

import com.google.zxing.BarcodeFormat;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.metalwareplus.elock.R;

import java.util.Vector;

public final class CaptureActivityHandler extends Handler {

    public static final String TAG = CaptureActivityHandler.class.getSimpleName();

    public final Activity_QrScan activity;
    public final DecodeThread decodeThread;
    /**
     * PREVIEW while frames are requested and decoded, SUCCESS after a decode result; DONE is not
     * assigned in this class.
     */
    public State state;
    public enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    public CaptureActivityHandler(Activity_QrScan activity, Vector<BarcodeFormat> decodeFormats,
            String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
                new ViewfinderResultPointCallback(activity.viewfinderView));
        decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard and
        // request the first frame.
        state = State.SUCCESS;

        // Start ourselves capturing previews and decoding.
        CameraManager cameraManager = CameraManager.instance;
        // The previewing flag keeps startPreview from being called on a camera that is already
        // running.
        if (cameraManager.camera != null && !cameraManager.previewing){
        	cameraManager.camera.startPreview();
        	cameraManager.previewing = true;
        }
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {

        if (message.what == R.id.auto_focus) {
            // When one auto focus pass finishes, start another.
        	if (state == State.PREVIEW){
        		CameraManager cam = CameraManager.instance;
        		if (cam.camera != null && cam.previewing){
        			cam.autoFocusCallback.handler = this;
        			cam.autoFocusCallback.autoFocusMessage = R.id.auto_focus;
        		}
        	}
        } else if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            // Moving to SUCCESS lets a later restart_preview message resume scanning through
            // restartPreviewAndDecode.
            state = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable("barcode_bitmap");
            activity.handleDecodeResult((Result) message.obj);
        } else if (message.what == R.id.decode_failed) {
            // We're decoding as fast as possible, so when one decode fails, start another.
            state = State.PREVIEW;
            // Asks the camera for one more frame, delivered to the decode thread's handler tagged
            // as a decode message, so decoding retries without pause.
            CameraManager.instance.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        } else if (message.what == R.id.return_scan_result) {
            // The Intent carried in the message becomes the activity's result before the activity
            // closes.
            activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
            activity.finish();
        } else if (message.what == R.id.launch_product_query) {
            String url = (String) message.obj;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The viewed page is cleared from this task when the task is reset from the launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            activity.startActivity(intent);
        }
    }

    /**
     * Does nothing unless the state is SUCCESS. Otherwise it switches to PREVIEW, requests a frame
     * for the decode thread, points the auto-focus callback at this handler and redraws the
     * viewfinder overlay.
     */
    public final void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.instance.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);

            CameraManager cam = CameraManager.instance;
            if (cam.camera != null && cam.previewing){
    			cam.autoFocusCallback.handler = this;
    			cam.autoFocusCallback.autoFocusMessage = R.id.auto_focus;
            }

            activity.viewfinderView.invalidate();
        }
    }

}
