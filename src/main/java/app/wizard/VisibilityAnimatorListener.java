package app.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Sets a view of the licence screen to the given visibility when its fade ends, by kind: 0 the form,
 * 1 the progress view.
 */
public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    public final int visibility;
    public final int kind;

    public VisibilityAnimatorListener(LicenceCheckActivity activity, int visibility, int kind) {
        this.activity = activity;
        this.visibility = visibility;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Set when the fade ends, so the change is not seen before the animation. Other kinds do
        // nothing.
        switch (this.kind) {
            case 0:
                activity.scrollView.setVisibility(this.visibility);
                break;
            case 1:
                activity.progressView.setVisibility(this.visibility);
                break;
        }
    }
}
