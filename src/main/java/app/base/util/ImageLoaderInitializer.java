package app.base.util;

import com.base.main.sys.BaseApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载的初始化
 */
public class ImageLoaderInitializer {

    static {
        //初始化ImageLoader
        // Runs once, when the class is first loaded, so BaseApplication.instance must already be
        // set. The builder fills the library defaults (3 threads, disk cache "uil-images", a memory
        // cache of 1/8 of the memory class). A second initialization only logs a warning, and the
        // first configuration stays in place.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(BaseApplication.instance).build());
    }
}
