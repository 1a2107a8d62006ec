package app.imagedisplay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.util.ImageLoaderInitializer;

import c.g.a.b.c_2;
import c.g.a.b.d_2;
import c.g.a.b.e;
import c.g.a.b.f;
import c.g.a.b.g;
import c.g.a.b.h;
import c.g.a.b.k;

import com.nostra13.universalimageloader.core.LoadAndDisplayImageTask;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import java.util.concurrent.locks.ReentrantLock;

public class ImageDisplayer extends ImageLoaderInitializer {

    public static c_2 defaultOptions;

    public static void displayImage(String url, ImageView imageView, int default_res) {

        // Built only on the first call, so the default_res passed to later calls is ignored and
        // the first caller's placeholder stays for the whole process.
        if (defaultOptions == null) {
            c_2.b_2 builder = new c_2.b_2();
            builder.b = default_res;
            builder.c = default_res;
            builder.h = true;
            builder.i = true;
            builder.q = new c.g.a.b.n.b_2(360);
            defaultOptions = builder.a();
        }
        d_2 imageLoader = d_2.b();
        c_2 options = defaultOptions;
        c.g.a.b.p.b_2 imageAware = new c.g.a.b.p.b_2(imageView);
        e configuration = imageLoader.a;
        if (configuration == null) {
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
        c.g.a.b.q.b_2 listener = imageLoader.c;
        if (options == null) {
            options = configuration.m;
        }
        // TextUtils.isEmpty also covers null. The view's pending key is dropped, and a resource id
        // in options.b wins over the drawable in options.e.
        if (TextUtils.isEmpty(url)) {
            imageLoader.b.e.remove(Integer.valueOf(imageAware.a()));
            imageAware.d();
            Drawable emptyUriDrawable = options.e;
            if (emptyUriDrawable != null || options.b != 0) {
                Resources resources = imageLoader.a.a;
                int emptyUriRes = options.b;
                imageAware.b(emptyUriRes != 0 ? resources.getDrawable(emptyUriRes) : emptyUriDrawable);
            } else {
                imageAware.b(null);
            }
        } else {
            // Target size comes from the view, falling back to the screen size
            DisplayMetrics displayMetrics = imageLoader.a.a.getDisplayMetrics();
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            c.g.a.b.l.c_2 maxImageSize = c.g.a.c.a_2.a;
            View widthView = imageAware.a.get();
            int width;
            if (widthView != null) {
                ViewGroup.LayoutParams layoutParams = widthView.getLayoutParams();
                // -2 is WRAP_CONTENT. The measured width is used only when imageAware.b is set,
                // and otherwise the layout width is tried if positive; MATCH_PARENT (-1) still
                // counts as unknown.
                if (imageAware.b && layoutParams != null && layoutParams.width != -2) {
                    width = widthView.getWidth();
                } else {
                    width = 0;
                }
                if (width <= 0 && layoutParams != null) {
                    width = layoutParams.width;
                }
            } else {
                width = 0;
            }
            if (width <= 0) {
                ImageView maxWidthView = (ImageView) imageAware.a.get();
                if (maxWidthView != null) {
                    width = c.g.a.b.p.b_2.c(maxWidthView, "mMaxWidth");
                }
            }
            // When every source is zero or negative, the screen width is kept, e.g. 1080.
            if (width > 0) {
                widthPixels = width;
            }
            View heightView = imageAware.a.get();
            int height;
            if (heightView != null) {
                ViewGroup.LayoutParams layoutParams = heightView.getLayoutParams();
                if (imageAware.b && layoutParams != null && layoutParams.height != -2) {
                    height = heightView.getHeight();
                } else {
                    height = 0;
                }
                if (height <= 0 && layoutParams != null) {
                    height = layoutParams.height;
                }
            } else {
                height = 0;
            }
            if (height <= 0) {
                ImageView maxHeightView = (ImageView) imageAware.a.get();
                if (maxHeightView != null) {
                    height = c.g.a.b.p.b_2.c(maxHeightView, "mMaxHeight");
                }
            }
            int targetHeight = height > 0 ? height : heightPixels;
            c.g.a.b.l.c_2 targetSize = new c.g.a.b.l.c_2(widthPixels, targetHeight);
            // For example, "a.png" sized 360x240 gives the key "a.png_360x240", so the same url at
            // another size is cached separately.
            String memoryCacheKey = url + "_" + targetSize.a + "x" + targetSize.b;
            // Overwrites any earlier key for this view before the cache lookup.
            imageLoader.b.e.put(imageAware.a(), memoryCacheKey);
            imageAware.d();
            Bitmap bitmap = ((c.g.a.a.b.b.a_2) imageLoader.a.i).a(memoryCacheKey);
            // A recycled bitmap counts as a cache miss.
            if (bitmap == null || bitmap.isRecycled()) {
                // Not in the memory cache: prepare the view and start a load task
                Drawable loadingDrawable = options.d;
                // The loading resource wins over the drawable. Without either, the view is cleared
                // only when options.g is set; otherwise the previous image stays.
                if (loadingDrawable != null || options.a != 0) {
                    Resources resources = imageLoader.a.a;
                    int loadingRes = options.a;
                    imageAware.b(loadingRes != 0 ? resources.getDrawable(loadingRes) : loadingDrawable);
                } else if (options.g) {
                    imageAware.b(null);
                }
                g lockEngine = imageLoader.b;
                // All loads of the same url share one ReentrantLock kept in this map.
                ReentrantLock lock = lockEngine.f.get(url);
                if (lock == null) {
                    lock = new ReentrantLock();
                    lockEngine.f.put(url, lock);
                }
                h loadingInfo = new h(url, imageAware, targetSize, memoryCacheKey, options, listener, null, lock);
                g taskEngine = imageLoader.b;
                Handler handler = d_2.a(options);
                LoadAndDisplayImageTask task = new LoadAndDisplayImageTask(taskEngine, loadingInfo, handler);
                // When options.s is set, the task runs on the calling thread and returns.
                if (options.s) {
                    task.run();
                    return;
                }
                g submitEngine = imageLoader.b;
                submitEngine.d.execute(new f(submitEngine, task));
                return;
            }
            c.g.a.c.c_2.a("Load image from memory cache [%s]", memoryCacheKey);
            // A memory hit goes through task k when options.p is set; otherwise it is handed
            // straight to options.q as MEMORY_CACHE.
            if (options.p != null) {
                g lockEngine = imageLoader.b;
                ReentrantLock lock = lockEngine.f.get(url);
                if (lock == null) {
                    lock = new ReentrantLock();
                    lockEngine.f.put(url, lock);
                }
                h loadingInfo = new h(url, imageAware, targetSize, memoryCacheKey, options, listener, null, lock);
                g taskEngine = imageLoader.b;
                Handler handler = d_2.a(options);
                k processTask = new k(taskEngine, bitmap, loadingInfo, handler);
                if (options.s) {
                    processTask.run();
                    return;
                }
                g submitEngine = imageLoader.b;
                submitEngine.a();
                submitEngine.c_4.execute(processTask);
                return;
            }
            options.q.a(bitmap, imageAware, LoadedFrom.MEMORY_CACHE);
        }
        imageAware.d();
    }
}
