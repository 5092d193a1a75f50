package app.media;

import android.view.View;

import uk.org.galrivio.log.LogManager;

/**
 * An ad slot filled from the ad exchange. No creative reaches the widget here, so it shows
 * nothing and leaves its region empty for its duration.
 */
public final class SspMedia extends MediaWidget {
    @Override
    public final boolean isOverlay() {
        return false;
    }

    @Override
    public final boolean canRun() {
        return isRunning();
    }

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final void start2(int offset) {
        LogManager.getLogger("XFA:Ssp").info("start: %s, no ad to show", describe());
        super.start2(offset);
    }
}
