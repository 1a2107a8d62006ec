/*
 * Runnable that reads an image from a URI, tries to decode a QR code from it, then always hands
 * the result, or null, to the scan activity. A file or scheme-less URI is used as a path directly,
 * a content URI is resolved to a file path through the media DATA column, and any other scheme
 * leaves no path. Decoding tries a hybrid binarizer first and falls back to a global histogram
 * one.
 */
package app.qrscan.decode;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import core.decode.BitmapLuminanceSource;

import com.base.main.sys.BaseApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.drasalin.elock.activity.main.other.Activity_QrScan;

import java.util.EnumMap;

/**
 * 二维码识别
 */
public class QrDecodeTask implements Runnable {

    public final Activity_QrScan scanActivity;
    public final Uri uri;

    public QrDecodeTask(Activity_QrScan scanActivity, Uri uri) {
        this.scanActivity = scanActivity;
        this.uri = uri;
    }

    @Override
    public void run() {

        Activity_QrScan activity = scanActivity;
        Result rawResult = null;

        if (uri != null) {

            Bitmap bitmap;
            String path = null;
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme))
                path = uri.getPath();
            else if ("content".equals(scheme)) {
                // Queries only the DATA column and reads the first row; getColumnIndex returns -1
                // when the column is missing, hence the guard.
                Cursor cursor = BaseApplication.instance.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null) {
                    int column_index = -1;
                    if (cursor.moveToFirst()) {
                        column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index > -1)
                            path = cursor.getString(column_index);
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }

            try
            {
                bitmap = BitmapFactory.decodeFile(path);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                bitmap = null;
            }

            EnumMap<DecodeHintType, Object> map =
                    new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

            // Hints: text decoded as UTF-8, a slower and more thorough search, and QR codes only.
            map.put(DecodeHintType.CHARACTER_SET, "utf-8");
            map.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            map.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

            BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
            BinaryBitmap binaryMap = new BinaryBitmap(new HybridBinarizer(source));

            QRCodeReader reader = new QRCodeReader();
            try {
                rawResult = reader.decode(binaryMap, map);
            }
            catch (Exception ex) {
                ex.printStackTrace();

                // 重试：改用全局直方图二值化
                binaryMap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                try
                {
                    rawResult = reader.decode(binaryMap, map);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Runs on whatever thread ran this task; rawResult stays null for a null URI or when both
        // attempts fail.
        activity.handleDecodeResult(rawResult);
    }
}
