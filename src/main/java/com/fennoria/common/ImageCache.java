/*
 * Process-wide static LRU cache of Bitmaps keyed by URL string, bounded by total pixel bytes
 * rather than entry count. _ensureCacheAvailable builds it lazily on first use, and setLimitBytes
 * replaces it whole. Entry reads and writes go through the shared lock.
 */
package com.fennoria.common;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * 画像キャッシュ
 */
public class ImageCache {

    public static LruCache<String, Bitmap> cache;
    /**
     * Defaults to 3 MB, which is 3,145,728 bytes, and is compared against the sum of the sizeOf
     * values.
     */
    public static int limitBytes = 3 * 1024 * 1024; // bytes

    public static final Object lock = new Object();

    public static void _ensureCacheAvailable() {
        if (cache == null) {
            cache = new LruCache<String, Bitmap>(limitBytes) {
                @Override
                public int sizeOf(String key, Bitmap value) {
                    // Each entry weighs its pixel bytes. For example, a bitmap 100 pixels high
                    // with 400 bytes per row counts 40,000, so size() reports bytes, not entries.
                    return value.getRowBytes() * value.getHeight();
                }
            };
        }
    }

    public static Bitmap getImage(String url) {
        _ensureCacheAvailable();
        Bitmap bitmap = null;
        synchronized (lock) {
            bitmap = cache.get(url);
        }
        return bitmap;
    }

    public static void setImage(String url, Bitmap bitmap) {
        // A null bitmap is dropped before the cache is even created.
        if (bitmap == null) {
            return;
        }
        _ensureCacheAvailable();

        synchronized (lock) {
            cache.put(url, bitmap);
        }
    }

    public static int size() {
        _ensureCacheAvailable();
        synchronized (lock) {
            return cache.size();
        }
    }


    public static void setLimitBytes(int bytes) {
        synchronized (lock) {
            limitBytes = bytes;

            // Dropping the old instance discards every cached bitmap, and the new cache starts
            // empty with the new limit.
            cache = null;
            _ensureCacheAvailable();
        }
    }

    public static void clear() {
        _ensureCacheAvailable();
        synchronized (lock) {
            cache.evictAll();
        }
    }

    public static int getTotalBytes() {
        _ensureCacheAvailable();
        synchronized (lock) {
            return cache.size();
        }
    }

    public static long getLimitBytes() {
        return limitBytes;
    }

    public static String getUsageInfo() {
        long total = getTotalBytes();
        long limit = getLimitBytes();
        // Uses integer division. For example, 1,572,864 used of 3,145,728 gives "1/3MB (50%)".
        return (total / 1024 / 1024) + "/" + (limit / 1024 / 1024) + "MB (" + (total * 100 / limit) + "%)";
    }

    public static String getCacheInfo() {
        // Reads the field without creating the cache, so it returns "null" before first use.
        final LruCache<String, Bitmap> c = cache;
        return c == null ? "null" : c.toString();
    }

    public static void removeImage(String url) {
        _ensureCacheAvailable();
        synchronized (lock) {
            cache.remove(url);
        }
    }
}
