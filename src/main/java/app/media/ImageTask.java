package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import app.display2.ImageCache;
import app.display2.MediaFiles;
import cache.CacheEntry;
import geometry.Bounds;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

/**
 * Runs one of two loading steps for an ImageMedia, chosen by taskType; the run switch gives the
 * split between threads.
 */
public final class ImageTask implements Runnable {
    public final ImageMedia media;
    public final int taskType;

    public ImageTask(ImageMedia media, int taskType) {
        this.taskType = taskType;
        this.media = media;
    }

    @Override
    public final void run() {
        // Task 0 runs on the prepare thread: it decodes the library file into the image cache and
        // then hands over to the UI thread. Any other value runs there: it builds the view from
        // the cache entry, parks it off screen in the scene and starts it if the widget started.
        switch (this.taskType) {
            case 0: {
                ImageMedia media = this.media;
                try {
                    File file = MediaFiles.getFile(media.player, media.options.getRawOption("uri"));
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // decodeFile returns null instead of throwing for a file it cannot read, so
                    // that case is made an exception and takes the shared error path.
                    if (bitmap == null) {
                        throw new Exception("unable to decode " + file.getName());
                    }
                    // The bounds are taken from the decoded size before scaling, so they never
                    // reflect the scaled bitmap's dimensions.
                    Bounds bounds = ImageMedia.computeImageBounds(media, bitmap.getWidth(), bitmap.getHeight());
                    bitmap = ImageMedia.scaleBitmap(media, bitmap);
                    CacheEntry entry = new CacheEntry(media.cacheKey, bitmap, bounds);
                    ImageCache.instance.entries.put(media.cacheKey, entry);
                    media.imageSize = bounds;
                    media.cacheEntry = entry;
                    // preparing is cleared before the UI step is posted; the failure path clears
                    // it too, so it never stays set.
                    media.preparing = false;
                    // A widget destroyed meanwhile has no player, so the entry stays cached but
                    // nothing is posted.
                    if (media.player != null) {
                        media.player.runOnUiThread(media.showTask);
                    }
                } catch (Exception e) {
                    // The image stays missing; the widget still expires after its duration.
                    media.preparing = false;
                    LogManager.getLogger("XFA:Image").error("prepare: %s, unable to load the image: %s", media.describe(), e.getMessage());
                }
                return;
            }
            default: {
                ImageMedia media = this.media;
                CacheEntry entry = media.cacheEntry;
                // Nothing is shown before the image is cached, nor once the widget has been
                // destroyed.
                if (entry == null || media.player == null || !media.isRunning()) {
                    return;
                }
                // The view is built only on the first run; a later run reuses it and only repeats
                // the prepared and start steps.
                if (media.viewRef == null) {
                    SelfRecyclingImageView view = new SelfRecyclingImageView(media.player);
                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    view.setImageBitmap(entry.bitmap);
                    media.viewRef = new WeakReference(view);
                    media.imageSize = entry.bounds;
                    media.positionOffScreen();
                    media.addViewToScene();
                }
                media.prepared = true;
                // A start that arrived before the image was ready is carried out here;
                // imageStarted keeps it from happening twice.
                if (media.started && !media.imageStarted) {
                    media.startImage();
                }
                return;
            }
        }
    }
}
