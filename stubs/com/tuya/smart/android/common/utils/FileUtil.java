// Stand-in for the Tuya Home SDK type com.tuya.smart.android.common.utils.FileUtil.
package com.tuya.smart.android.common.utils;

import java.io.File;

public class FileUtil {
    public static boolean deleteFileSafely(File file) {
        return file != null && file.delete();
    }

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }
}
