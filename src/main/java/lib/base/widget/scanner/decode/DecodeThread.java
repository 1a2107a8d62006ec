/*
 * Runs barcode decoding on its own looper thread. The constructor sets the reader's hints once.
 * run builds the handler and then releases the latch, so getHandler blocks until the thread has
 * been started and has reached that point. Each decode message carries a frame, with its width and
 * height in the args. When a capture handler is present, the outcome of every frame goes to it as
 * a success or failure message.
 */
package lib.base.widget.scanner.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.metalwareplus.elock.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：收到R.id.decode时解一帧预览数据，把结果发回activity.captureHandler；收到R.id.quit时退出。
 */
public final class DecodeThread extends Thread {

    public final Activity_QrScan activity;
    public final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Released only after run has assigned handler, so callers on other threads never read the
     * field before it is set.
     */
    public final CountDownLatch handlerReady = new CountDownLatch(1);
    public Handler handler;

    public DecodeThread(Activity_QrScan activity, Vector<BarcodeFormat> decodeFormats, String characterSet,
            ResultPointCallback resultPointCallback) {
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // null formats: the reader tries every format it knows, QR included
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        reader.setHints(hints);
    }

    public Handler getHandler() {
        // If interrupted, it stops waiting and returns whatever handler holds, which is null when
        // run has not reached its countDown yet.
        try {
            handlerReady.await();
        } catch (InterruptedException ignored) {
        }
        return handler;
    }

    @Override
    public void run() {
        // The no-argument Handler binds to the current thread's looper, so prepare has to come
        // first.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    // Ends loop, so run returns and the thread finishes, and no later decode
                    // message is handled.
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    public void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        try {
            // The first width*height bytes are read as the luminance plane, and the whole frame is
            // scanned without mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException ignored) {
        } finally {
            // reset runs after every frame, found or not, so no reader state from one frame
            // carries into the next.
            reader.reset();
        }
        // Read once into a local. With no capture handler, the outcome is dropped.
        Handler captureHandler = activity.captureHandler;
        if (captureHandler == null) {
            return;
        }
        if (rawResult != null) {
            Message.obtain(captureHandler, R.id.decode_succeeded, rawResult).sendToTarget();
        } else {
            Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
        }
    }
}
