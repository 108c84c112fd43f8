package com.ap4.mm.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Holds the one ImageLoader of the app, on MyVolley's image queue, with a memory cache of an
 * eighth of the heap.
 */
public class ImageCacheManager implements ImageLoader.ImageCache {

    private static ImageCacheManager mInstance = null;
    private LruCache<String, Bitmap> mMemoryCache;
    private ImageLoader mImageLoader;

    private ImageCacheManager() {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        mImageLoader = new ImageLoader(MyVolley.getInstance().getImageQueue(), this);
    }

    public static ImageCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageCacheManager();
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mMemoryCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    /**
     * Drops the image of this URL from the memory cache (the loader keys it as "#W..#H..#S.." plus
     * the URL, one key per size) and from the image queue's disk cache, so the next load fetches it
     * again.
     */
    public void clearImageUrl(String imageUrl) {
        for (String key : mMemoryCache.snapshot().keySet()) {
            if (key.endsWith(imageUrl) && key.substring(0, key.length() - imageUrl.length()).matches("#W\\d+#H\\d+#S\\d+")) {
                mMemoryCache.remove(key);
            }
        }
        MyVolley.getInstance().getImageQueue().getCache().remove(imageUrl);
    }
}
