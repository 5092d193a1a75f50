/*
 * Routes the end of an Android animation to the object the listener was built with. A nonzero mode
 * treats that object as a Region, stops its stopping media and clears it, while mode 0 treats it
 * as a BaseMediaItem and calls its finish hook. The start, repeat and cancel callbacks do nothing.
 */
package app.media;

import android.animation.Animator;

import app.display2.Region;
import uk.org.galrivio.log.LogManager;

public final class MediaAnimationListener implements Animator.AnimatorListener {

    // Reports the end of an animation back to a media item or a region
    public final Object target;
    /**
     * 0 selects the media-item path; any other value selects the region path, so the target must
     * match the mode or the cast fails.
     */
    public final int aniMode;

    public MediaAnimationListener(Object mw, int mode) {
        this.aniMode = mode;
        this.target = mw;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (this.aniMode != 0)
            try {
                // The cast and stop sit inside the try, so a wrong target type or a null
                // stoppingMedia is logged instead of escaping the callback.
                Region region = (Region) this.target;
                LogManager.getLogger("XFA:Region").debug("stopWithTransition: Animation ended calling stop. %s", region.getRegionTag());
                region.stoppingMedia.stop();
                // This is reached only after stop returns, so the field keeps its value when stop
                // throws.
                region.stoppingMedia = null;
            } catch (Exception e) {
                LogManager.getLogger("XFA:Region").error("stopWithTransition: Exception calling stop on Animation End. e = %s", e.getMessage());
            }
        else
            ((BaseMediaItem)this.target).onAnimationFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
