/*
 * Decodes asset images on one background thread and caches them by asset path in an LRU cache
 * whose budget is an eighth of the heap limit. A caller gets a cached drawable straight back, or
 * null now and the decoded drawable later through its callback on the main thread. The single
 * instance holds the application context rather than the caller's.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one store of the galleries' photos: it loads them from the assets off the main
 * thread and keeps the recent ones in memory.
 */
public final class CaptionStore {
    private static CaptionStore instance;

    private final Context context;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount();
                }
            };

    private CaptionStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first callers cannot each build an instance.
     */
    public static synchronized CaptionStore getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionStore(context);
        }
        return instance;
    }

    /**
     * Returns the photo at once when it is in memory; else returns null and hands the photo to the
     * callback on the main thread once it is loaded (nothing is handed on when it can't be read).
     */
    public BitmapDrawable getDrawable(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // One worker thread runs loads one at a time in request order; a path requested again
        // before it is cached is decoded again.
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable;
                try (InputStream in = context.getAssets().open(assetPath)) {
                    drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    return;
                }
                if (drawable.getBitmap() == null) {
                    return;
                }
                // Cached on the worker thread before the callback is posted, so a request made
                // after delivery finds it in memory.
                cache.put(assetPath, drawable);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(drawable);
                    }
                });
            }
        });
        return null;
    }
}
