/*
 * Keeps decoded bitmaps in memory keyed by URL, bounded by their total bytes, and entries go stale
 * an hour after they are stored. Every ImageCache instance shares one static CacheImpl, which the
 * first constructor call creates. CacheImpl wraps an LruCache that measures entries in bytes and
 * evicts the least recently used entries past capacity. Expired entries are dropped only when they
 * are read.
 */
package com.meldenex.common.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.util.Locale;
import java.util.logging.Logger;

public final class ImageCache {

    private static final Logger LOG = Logger.getLogger(ImageCache.class.getName());

    private static final long EXPIRE_MILLIS = 60 * 60 * 1000;
    private static CacheImpl cache;

    public ImageCache(Context ctx) {
        synchronized (ImageCache.class) {
            if (cache == null) {
                // The budget is half the app's memory class, converted from megabytes to bytes: a
                // memory class of 64 gives 32 MB, or 33,554,432 bytes.
                float effectiveMemoryMB = ((ActivityManager) ctx.getSystemService(
                        Context.ACTIVITY_SERVICE)).getMemoryClass() / 2f;
                cache = new CacheImpl((int) (effectiveMemoryMB * 1024 * 1024));
            }
        }
    }

    /**
     * Returns null for a null URL, for a miss, or for an entry older than EXPIRE_MILLIS, which the
     * lookup also removes.
     */
    public Bitmap getBitmap(String url) {
        if (url == null)
            return null;

        CacheEntryValue value = cache.get(url);
        if (value == null)
            return null;

        return value.image;
    }


    /**
     * A null URL is ignored, but a null image throws. Putting an existing URL replaces that entry
     * and restarts its hour.
     */
    public void putBitmap(String url, Bitmap image) {
        if (url == null)
            return;
        if (image == null)
            throw new IllegalArgumentException("imageId, imgOpt and/or image argument is null");

        long ts = System.currentTimeMillis();
        CacheEntryValue value = new CacheEntryValue(image, ts);
        cache.put(url, value);
    }

    public void flush() {
        synchronized (cache) {
            cache.evictAll();
        }
    }

    public void trimToHalf() {
        synchronized (cache) {
            cache.trimToHalf();
        }
    }

    private static class CacheEntryValue {

        final long timestamp;
        final private Bitmap image;

        public CacheEntryValue(Bitmap image, long ts) {
            this.timestamp = ts;
            this.image = image;
        }

        @SuppressLint("NewApi")
        public int getSize() {
            int imageSize;
            // getAllocationByteCount counts the whole backing allocation, which can exceed
            // getByteCount for a reused bitmap, and it exists only from KitKat on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageSize = image.getAllocationByteCount();
            } else {
                imageSize = image.getByteCount();
            }
            return imageSize;
        }

        @Override
        public String toString() {
            // The size in kB is rounded to one decimal: 1,000,000 bytes shows as 976.6.
            return "CacheEntryValue{" +
                    "imageSize=" + image.getWidth() + "x" + image.getHeight() +
                    ", imageSize(kB)=" + ((float) Math.floor(getSize() * 10 / 1024.0f + 0.5f) / 10) +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }

    private static class CacheImpl {

        private final LruCache<String, CacheEntryValue> lru;

        public CacheImpl(int capacity) {
            LOG.info(String.format(Locale.US, "Creating image (in memory) cache with capacity %.1f MiB",
                    capacity / (1024f * 1024f)));
            lru = new LruCache<String, CacheEntryValue>(capacity) {
                @Override
                protected int sizeOf(String key, CacheEntryValue value) {
                    return value.getSize();
                }
            };
        }

        public CacheEntryValue get(String key) {
            CacheEntryValue ev = lru.get(key);
            if (ev == null)
                return null;
            // Stale entries still count toward capacity until they are read, evicted or trimmed.
            if (ev.timestamp + EXPIRE_MILLIS < System.currentTimeMillis()) {
                remove(key);
                return null;
            }
            return ev;
        }

        public CacheEntryValue put(String key, CacheEntryValue value) {
            return lru.put(key, value);
        }

        public CacheEntryValue remove(String key) {
            return lru.remove(key);
        }

        public void evictAll() {
            lru.evictAll();
        }

        public void trimToHalf() {
            // Trims to half of the configured maximum, not of the current size, so a cache that is
            // already under half full loses nothing.
            int halfSize = lru.maxSize() / 2;
            lru.trimToSize(halfSize);
        }
    }

}
