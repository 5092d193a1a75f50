/*
 * Pauses the media widget while a region's stop animation runs. When the animation ends, it
 * unpauses the widget and runs the region's stop task. Cancel and repeat events are ignored.
 */
package app.display2;

import android.animation.Animator;
import android.os.Handler;

import app.media.MediaWidget;

import uk.org.galrivio.log.LogManager;

public final class StopAnimationListener implements Animator.AnimatorListener {
	private static final String TAG = "XFA:Region";

	public final Region region;
	public final MediaWidget callback;

	public StopAnimationListener(Region region, MediaWidget callback) {
		this.region = region;
		this.callback = callback;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		LogManager.getLogger(TAG).info("stop: Animation ended calling stop. %s", region.getRegionTag());
		callback.setPaused(false);
		// The stop task is posted 10 ms later on a Handler bound to the looper of the calling
		// thread.
		new Handler().postDelayed(region.stopTask, 10);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
		LogManager.getLogger(TAG).info("stop: Animation started. %s", region.getRegionTag());
		callback.setPaused(true);
	}

}
