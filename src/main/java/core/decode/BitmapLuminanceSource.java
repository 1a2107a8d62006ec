/*
 * Reduces a Bitmap to one grey byte per pixel in the constructor and serves rows and the whole
 * matrix from that array. getMatrix returns the array itself, so a caller's changes show in later
 * rows.
 */
package core.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * zxing亮度源：取Bitmap每个像素的亮度。bitmap为null时是一个1x1的黑点，解码随后失败。
 */
public final class BitmapLuminanceSource extends LuminanceSource {

    public final byte[] luminances;

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap == null ? 1 : bitmap.getWidth(), bitmap == null ? 1 : bitmap.getHeight());
        int width = getWidth();
        int height = getHeight();
        int[] pixels = new int[width * height];
        if (bitmap != null) {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }
        luminances = new byte[width * height];
        // Green counts twice, because (p >> 7) & 0x1fe is the green byte shifted left by one. A
        // white pixel gives (255 + 510 + 255) / 4 = 255, stored as the byte -1.
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // (r + 2g + b) / 4
            luminances[i] = (byte) ((((p >> 16) & 0xff) + ((p >> 7) & 0x1fe) + (p & 0xff)) / 4);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // y must be from 0 to height - 1, or arraycopy throws. A passed row is reused only when it
        // holds at least width bytes.
        System.arraycopy(luminances, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        return luminances;
    }
}
