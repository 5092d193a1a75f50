/*
 * Shows a still image in a layout region, sharing its decoded data through a cache keyed by URI,
 * layout and region. markRunning builds the key. preload then either takes a cached entry, counts
 * a reference on it and queues showTask on the UI thread, or starts a background thread running
 * prepareTask. start2 shows the image at once if preparation has finished, otherwise queues
 * showTask, or starts preparation itself if preload did not. startImage animates or places the
 * view at imageSize, and stop or destroy detach the view and give back the cache reference taken
 * in preload.
 */
package app.media;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.lang.ref.WeakReference;

import app.display2.MediaFiles;
import app.display2.ImageCache;
import cache.CacheEntry;
import geometry.Bounds;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

public final class ImageMedia extends MediaWidget {
    /**
     * Shared cache entry; destroyView decrements its refCount under its lock, releases it and
     * nulls this field.
     */
    public CacheEntry cacheEntry = null;
    /**
     * Built in markRunning as uri_layoutId_regionId, so the same file in two regions gets separate
     * cache entries.
     */
    public String cacheKey = null;
    /**
     * Keeps start2 from calling startImage twice; stop and preload reset it.
     */
    public boolean imageStarted = false;
    public Bounds imageSize;
    public boolean started = false;
    /**
     * prepareTask runs on its own thread; showTask is posted to the UI thread.
     */
    public final ImageTask prepareTask = new ImageTask(this, 0);
    public final ImageTask showTask = new ImageTask(this, 1);
    public Thread prepareThread = null;
    /**
     * Set whenever a prepare thread is launched, so start2 does not launch a second one.
     */
    public boolean preparing = false;
    public boolean isBackground;
    /**
     * Weak reference to the image view; null means no view, which isOverlay reports as false.
     */
    public WeakReference viewRef;

    /**
     * Shrinks the bitmap to fit inside the widget's width and height, keeping its aspect ratio and
     * never enlarging it. It halves repeatedly with filtering, then does one exact resize,
     * recycling each replaced bitmap, so the caller must use only the returned bitmap. Example:
     * 4000x3000 into an 800x600 area gives scale 0.2 and a target of 800x600; halving yields
     * 2000x1500, then 1000x750, and stops because 1000 < 1600; a final resize gives 800x600.
     */
    public static Bitmap scaleBitmap(ImageMedia media, Bitmap result) {
        int maxWidth = media.width;
        int maxHeight = media.height;
        // An unset or zero-sized area means the target is unknown, so the bitmap is returned
        // unchanged.
        if (maxWidth <= 0 || maxHeight <= 0) {
            return result;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int scaledWidth;
        int scaledHeight;
        if (width > 0 && height > 0) {
            // Fit inside the media area, keeping the aspect ratio
            float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
            scaledWidth = Math.max(1, Math.round(width * scale));
            scaledHeight = Math.max(1, Math.round(height * scale));
        } else {
            // With no usable source size, the target is the whole area.
            scaledWidth = maxWidth;
            scaledHeight = maxHeight;
        }
        // Already within the target, so it is returned as is rather than enlarged.
        if (scaledWidth <= 0 || scaledHeight <= 0 || (width <= scaledWidth && height <= scaledHeight)) {
            return result;
        }
        // Halve the bitmap while it is still at least twice the target size
        while (result.getWidth() >= scaledWidth * 2 && result.getHeight() >= scaledHeight * 2) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, result.getWidth() / 2, result.getHeight() / 2, true);
            // createScaledBitmap can hand back the source itself; recycling it then would destroy
            // the result.
            if (scaledBitmap == result) {
                break;
            }
            result.recycle();
            result = scaledBitmap;
        }
        if (result.getWidth() == scaledWidth && result.getHeight() == scaledHeight) {
            return result;
        }
        Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(result, scaledWidth, scaledHeight, true);
        if (scaledBitmap2 == result) {
            return result;
        }
        result.recycle();
        return scaledBitmap2;
    }

    /**
     * For scaleType "center", the default, it fits the image's aspect ratio inside the widget and
     * offsets it by valign or align. Any other scale type returns the whole widget area. Example:
     * an 800x600 widget at 0,0 and a 1600x900 image give an aspect of 1.78, above 1.33, so the
     * height becomes round(800/1.78) = 450, and "middle" moves the top down by 75, giving
     * Bounds(75, 0, 800, 450).
     */
    public static Bounds computeImageBounds(ImageMedia media, int imageWidth, int imageHeight) {
        int dWidth = media.width;
        int dHeight = media.height;
        int dY = media.top;
        int dX = media.left;
        if (media.options.getOptionOrDefault("scaleType", "center").equals("center")) {
            float aspect = (float) imageWidth / imageHeight;
            // Wider than the area: fill the width and shrink the height; otherwise fill the height
            // and shrink the width. Any other valign or align value keeps the top-left edge.
            if (aspect > (float) dWidth / dHeight) {
                dHeight = Math.round(media.width / aspect);
                String valign = media.options.getOptionOrDefault("valign", "middle");
                if (valign.equals("middle")) {
                    dY += Math.round((media.height - dHeight) / 2.0F);
                } else if (valign.equals("bottom")) {
                    dY += media.height - dHeight;
                }
            } else {
                dWidth = Math.round(aspect * media.height);
                String align = media.options.getOptionOrDefault("align", "center");
                if (align.equals("center")) {
                    dX += Math.round((media.width - dWidth) / 2.0F);
                } else if (align.equals("right")) {
                    dX += media.width - dWidth;
                }
            }
        }
        return new Bounds(dY, dX, dWidth, dHeight);
    }

    /**
     * The view and the cache entry are each cleared in their own try block, so a failure in one
     * still lets the other run. Nulling both fields in finally makes a repeated call do nothing.
     */
    public final void destroyView() {
        LogManager.getLogger("XFA:Image").debug("destroyView: %s", describe());
        if (this.viewRef != null) {
            try {
                SelfRecyclingImageView view = (SelfRecyclingImageView) this.viewRef.get();
                if (view != null) {
                    // 8 is View.GONE.
                    view.setVisibility(8);
                    removeViewFromScene();
                    // Drops the drawable so the view no longer holds the image.
                    view.setImageDrawable(null);
                }
                this.viewRef.clear();
            } catch (Exception e) {
                LogManager.getLogger("XFA:Image").error("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                this.viewRef = null;
            }
        }
        if (this.cacheEntry != null) {
            // The count is decremented under the entry's lock, matching the increment in
            // preload, before the entry is released.
            try {
                synchronized (this.cacheEntry) {
                    this.cacheEntry.refCount -= 1;
                }
                this.cacheEntry.release();
            } catch (Exception e) {
                LogManager.getLogger("XFA:Image").error("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                this.cacheEntry = null;
            }
        }
    }

    @Override
    public final void destroy() {
        LogManager.getLogger("XFA:Image").debug("preDestroy: %s", describe());
        destroyView();
        super.destroy();
    }

    /**
     * imageStarted is set before the checks, so start2 does not retry a start that was skipped.
     * imageSize must already be set, since it is described in the first log line.
     */
    public final void startImage() {
        this.imageStarted = true;
        LogManager.getLogger("XFA:Image").debug("startImage: %s, dimensions: %s", describe(), this.imageSize.describe());
        if (!isRunning()) {
            LogManager.getLogger("XFA:Image").warn("startImage: %s, not initialised.", describe());
            return;
        } else if (!isOverlay()) {
            LogManager.getLogger("XFA:Image").warn("startImage: %s, view has gone, this image will be missing.", describe());
            return;
        } else {
            // Background images never get an entry transition.
            boolean setAnimIn =
                    (!hasTransIn() || this.isBackground) ? false : true;
            boolean animStarted = false;
            if (setAnimIn) {
                try {
                    this.options.createAnimation(this.region.layout.screenSize, getView(), this.imageSize, "transIn", "transInDuration", "transInDirection").start();
                    animStarted = true;
                } catch (Exception e) {
                    // Fall back to placing the view without a transition
                }
            }
            // With no transition, or one that failed, the view is placed straight at imageSize as
            // width, height, x=left and y=top.
            if (!animStarted) {
                View v = getView();
                Bounds boundsVar = this.imageSize;
                v.setLayoutParams(new AbsoluteLayout.LayoutParams(boundsVar.width, boundsVar.height, boundsVar.left,
                        boundsVar.top));
            }
        }
    }

    @Override
    public final void markRunning() {
        this.running = true;
        // Example: uri "a.jpg", layout 5 and region 2 give "a.jpg_5_2".
        this.cacheKey = this.options.getRawOption("uri") + "_" + this.region.layout.layoutId + "_" + this.region.regionId;
        setRunning(true);
    }

    @Override
    public final boolean canRun() {
        // Runs only once the file for the uri option is available through MediaFiles.
        return MediaFiles.getInstance(this.player).isAvailable(this.player, this.options.getRawOption("uri"));
    }

    @Override
    public final void start2(final int offset) {
        this.started = true;
        // Marks the image as a background only when the media id is exactly "background".
        this.isBackground = this.mediaId.equals("background");
        // No cache entry yet: preparation is still running or never began, so a prepare thread is
        // started only if none was.
        if (this.cacheEntry == null) {
            LogManager.getLogger("XFA:Image").debug("start: %s. Not quite finished caching: %s", describe(),
                    this.cacheKey);
            if (!this.preparing) {
                LogManager.getLogger("XFA:Image").debug("start: %s. Not preparing by the time we have reached " +
                        "start: %s", describe(), this.cacheKey);
                this.preparing = true;
                this.prepareThread =
                        new Thread(this.prepareTask, "PrepareImage" + this.mediaId);
                this.prepareThread.setName("PrepareImage");
                this.prepareThread.start();
            }
        } else {
            LogManager.getLogger("XFA:Image").debug("start: %s. Normal run - image set before start: %s",
                    describe(), this.cacheKey);
            if (this.prepared) {
                LogManager.getLogger("XFA:Image").debug("start: %s. Prepare has finished.", describe());
                if (!this.imageStarted) {
                    startImage();
                }
            } else {
                // An entry exists but is not prepared, so display is left to showTask on the UI
                // thread.
                this.player.runOnUiThread(this.showTask);
            }
        }
        // The base start runs in every branch, always with offset 0.
        super.start2(0);
    }

    @Override
    public final void stop() {
        LogManager.getLogger("XFA:Image").debug("stop: %s", describe());
        // The flags are reset so that the next preload and start2 begin fresh, and destroyView
        // gives back the cache reference.
        this.prepared = false;
        this.started = false;
        this.imageStarted = false;
        destroyView();
        super.stop();
    }

    @Override
    public final View getView() {
        if (this.viewRef != null) {
            return (View) this.viewRef.get();
        }
        return null;
    }

    @Override
    public final boolean isOverlay() {
        return this.viewRef != null;
    }

    @Override
    public final void preload() {
        LogManager.getLogger("XFA:Image").debug("preLoad: %s", describe());
        // While paused, the preload is only recorded in preloadRequested and preloadDone stays
        // unset.
        if (this.paused) {
            LogManager.getLogger("XFA:Image").debug("preLoad: %s, still stopping", describe());
            this.preloadRequested = true;
            return;
        }
        this.prepared = false;
        this.started = false;
        this.imageStarted = false;
        // The lookup uses cacheKey, so markRunning must have run first.
        this.cacheEntry = (CacheEntry) ImageCache.instance.entries.get(this.cacheKey);
        if (this.cacheEntry == null) {
            LogManager.getLogger("XFA:Image").info("Not in Cache: %s, %s", this.cacheKey, describe());
            this.preparing = true;
            this.prepareThread =
                    new Thread(this.prepareTask,
                            new StringBuilder().append("PrepareImage").append(this.mediaId).toString());
            this.prepareThread.setName(new StringBuilder().append("PrepareImage").append
                    (this.mediaId).toString());
            this.prepareThread.start();
        } else {
            LogManager.getLogger("XFA:Image").debug("Serve from Cache: %s, %s", this.cacheKey, describe());
            CacheEntry cacheEntry = this.cacheEntry;
            // The count is taken under the entry's lock, which pairs with the decrement in
            // destroyView.
            synchronized (cacheEntry) {
                cacheEntry.refCount += 1;
            }
            // With no player, showTask is not queued.
            if (this.player != null) {
                this.player.runOnUiThread(this.showTask);
            }
        }
        this.preloadDone = true;
    }
}
