/*
 * Builds file URIs, resolves colors and drawables from the application context, and launches a
 * system crop screen whose output is written to a new file under cacheDir. startCrop returns that
 * file's path, so the caller can read the cropped image once the result for requestCode arrives.
 */
package app.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.base.main.sys.BaseApplication;

import java.io.File;

public class ImageFileUtils {

    /**
     * Computed when the class loads, so BaseApplication.instance must already exist. The path lies
     * under external storage in a folder named after the package and ends with a slash.
     */
    public static final String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/" + BaseApplication.instance.getPackageName() + "/cache/";

    public static Uri toFileUri(String path) {
        File file = new File(path);
        Uri uri;
        // From Android 7, FileProvider content URIs with the authority package plus ".provider"
        // replace file URIs. A provider with that authority must cover the path, or getUriForFile
        // throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = BaseApplication.instance.getApplicationContext().getPackageName() + ".provider";
            Context context = BaseApplication.instance.getApplicationContext();
            uri = FileProvider.getUriForFile(context, authority, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static int getColor(int resourceId) {
        return ContextCompat.getColor(BaseApplication.instance, resourceId);
    }

    public static Drawable getDrawable(int resourceId) {
        return ContextCompat.getDrawable(BaseApplication.instance, resourceId);
    }

    public static String startCrop(Activity act, Uri uri, int requestCode) {
        // A timestamped name makes each crop write a new file, and mkdirs creates the cache
        // folders on first use.
        File imgPath = new File(cacheDir, System.currentTimeMillis() + ".temp");
        imgPath.getParentFile().mkdirs();

        Intent uploadIntent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the crop activity read the input URI and write output from Android 7 on.
            uploadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uploadIntent.putExtra("crop", "true");
        if (Build.MANUFACTURER.equals("HUAWEI") || Build.MODEL.contains("HUAWEI")) {
            uploadIntent.putExtra("aspectX", 9998);
            uploadIntent.putExtra("aspectY", 9999);
        } else {
            uploadIntent.putExtra("aspectX", 1);
            uploadIntent.putExtra("aspectY", 1);
        }
        // The output is a 200 by 200 PNG written to the file URI. return-data false keeps the
        // bitmap out of the result intent, which is why the path is returned.
        uploadIntent.putExtra("outputX", 200);
        uploadIntent.putExtra("outputY", 200);
        uploadIntent.setDataAndType(uri, "image/*");
        uploadIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgPath));
        uploadIntent.putExtra("return-data", false);
        uploadIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        uploadIntent.putExtra("noFaceDetection", true);
        act.startActivityForResult(uploadIntent, requestCode);

        return imgPath.getPath();
    }
}
