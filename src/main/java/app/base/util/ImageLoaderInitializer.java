package app.base.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import app.lock.codec.g;
import c.g.a.b.d_2;
import c.g.a.b.e;
import c.g.a.c.c_2;

import com.base.main.sys.BaseApplication;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * 图片加载的初始化
 */
public class ImageLoaderInitializer {

    static {
        //初始化ImageLoader
        d_2 imageLoader = d_2.b();
        // Runs once, when the class is first loaded, so BaseApplication.instance must already be
        // set.
        Application application = BaseApplication.instance;
        e.b_2 builder = new e.b_2(application);
        Executor taskExecutor = builder.b;
        // Defaults are filled only for fields the builder left null. A supplied executor sets the
        // matching flag instead.
        if (taskExecutor == null) {
            builder.b = g.t(3, 3, builder.f);
        } else {
            builder.d = true;
        }
        if (builder.c == null) {
            builder.c = g.t(3, 3, builder.f);
        } else {
            builder.e = true;
        }
        if (builder.h == null) {
            if (builder.i == null) {
                builder.i = new c.g.a.a.a.c.a_2();
            }
            Context context = builder.a;
            c.g.a.a.a.c.a_2 fileNameGenerator = builder.i;
            File cacheDir = g.F(context, false);
            File imageCacheDir = new File(cacheDir, "uil-images");
            // Falls back to the parent cache directory when "uil-images" can neither be found nor
            // created.
            File reserveCacheDir = imageCacheDir.exists() || imageCacheDir.mkdir() ? imageCacheDir : cacheDir;
            File preferredCacheDir = g.F(context, true);
            builder.h = new c.g.a.a.a.b.b_2(preferredCacheDir, reserveCacheDir, fileNameGenerator);
        }
        if (builder.g == null) {
            Context context = builder.a;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = activityManager.getMemoryClass();
            // 声明了 largeHeap 的应用使用更大的内存等级，缓存取其八分之一
            boolean largeHeap = (context.getApplicationInfo().flags & 0x100000) != 0;
            // For example, memory class 192 gives 192 * 1048576 / 8 = 25165824 bytes. The product
            // is computed in int, so the class must stay below 2048.
            int memoryCacheSize = (largeHeap ? activityManager.getLargeMemoryClass() : memoryClass) * 1048576 / 8;
            builder.g = new c.g.a.a.b.b.a_2(memoryCacheSize);
        }
        if (builder.j == null) {
            Context context = builder.a;
            builder.j = new c.g.a.b.o.a_2(context);
        }
        if (builder.k == null) {
            builder.k = new c.g.a.b.m.a_2(false);
        }
        if (builder.l == null) {
            builder.l = new c.g.a.b.c_2.b_2().a();
        }
        e config = new e(builder, null);
        synchronized (imageLoader) {
            // A second initialization only logs a warning, and the first configuration stays in
            // place.
            if (imageLoader.a == null) {
                c_2.a("Initialize ImageLoader with configuration");
                imageLoader.b = new c.g.a.b.g(config);
                imageLoader.a = config;
            } else {
                c_2.c(5, null,
                        "Try to initialize ImageLoader which had already been initialized before. To re-init ImageLoader with new configuration call ImageLoader.destroy() at first.");
            }
        }
    }
}
