package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Album art by URL. fetch loads an image off the main thread; getBigImage returns it once it is in.
 */
public class AlbumArtCache {

    /**
     * sizeOf is not overridden, so LruCache counts entries: at most 12 bitmaps.
     */
    private static final int MAX_IMAGES = 12;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * @return the image loaded from artUrl, or null while it is not in the cache
     */
    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    /**
     * Loads the image at artUrl into the cache, then runs onLoaded on the main thread. Nothing
     * runs when the image can't be loaded.
     */
    public void fetch(final String artUrl, final Runnable onLoaded) {
        // Each call starts its own thread, so fetching one URL twice loads it twice.
        new Thread(() -> {
            try (InputStream in = new URL(artUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // An undecodable image counts as a failed download: nothing is cached and nothing
                // runs.
                if (bitmap != null) {
                    mCache.put(artUrl, bitmap);
                    // Posted so that onLoaded runs on the main thread, not on the loader thread.
                    new Handler(Looper.getMainLooper()).post(onLoaded);
                }
            } catch (IOException e) {
                // no art: the placeholder stays
            }
        }).start();
    }
}
