package app.imagedisplay;

import android.widget.ImageView;

import app.base.util.ImageLoaderInitializer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageDisplayer extends ImageLoaderInitializer {

    public static DisplayImageOptions defaultOptions;

    private static int defaultOptionsRes;

    public static void displayImage(String url, ImageView imageView, int default_res) {

        // Built on the first call and rebuilt whenever default_res differs from the previous call,
        // so each caller's placeholder is used.
        if (defaultOptions == null || defaultOptionsRes != default_res) {
            defaultOptionsRes = default_res;
            defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(default_res).showImageOnFail(default_res)
                    .cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(360)).build();
        }
        // An empty url shows the placeholder. A memory-cache hit (keyed by url and target size) is
        // shown at once; anything else is loaded on the loader's threads.
        ImageLoader.getInstance().displayImage(url, imageView, defaultOptions);
    }
}
