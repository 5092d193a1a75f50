package cache;

import android.graphics.Bitmap;

import app.display2.ImageCache;
import geometry.Bounds;

/**
 * One decoded image in the ImageCache, with the bounds it is shown at. refCount counts the
 * widgets holding it; the widget that decodes the image holds the first reference.
 */
public final class CacheEntry {
    public final String key;
    public final Bitmap bitmap;
    public final Bounds bounds;
    public int refCount = 1;

    public CacheEntry(String key, Bitmap bitmap, Bounds bounds) {
        this.key = key;
        this.bitmap = bitmap;
        this.bounds = bounds;
    }

    /**
     * Once no widget holds the entry any longer, it leaves the cache and its bitmap is recycled.
     */
    public void release() {
        synchronized (this) {
            // Returns while any widget still holds a reference.
            if (refCount > 0) {
                return;
            }
        }
        // remove(key, this) only removes this entry, so a newer entry under the same key stays
        // cached.
        ImageCache.instance.entries.remove(key, this);
        bitmap.recycle();
    }
}
