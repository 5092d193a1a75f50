package app.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Shows the licence screen's confirmation as its fade-in starts, or hides it when its fade-out ends.
 */
public final class ShowHideAnimatorListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    public final boolean show;

    public ShowHideAnimatorListener(LicenceCheckActivity activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (this.show) {
            // Shown at the start so the fade-in is visible.
            activity.successMessageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!this.show) {
            // Hidden only at the end so the fade-out plays first. GONE also gives up the view's
            // space.
            activity.successMessageView.setVisibility(View.GONE);
        }
    }
}
