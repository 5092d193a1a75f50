package app.media;

import android.view.View;

import uk.org.galrivio.log.LogManager;

/**
 * A widget with no view of its own, which leaves its region empty for its duration. Mode 0 is the
 * video input of a TPV display, which this player has no control to switch to; mode 1 is a
 * spacer.
 */
public final class InputMedia extends MediaWidget {
    public final int mode;

    public InputMedia(int mode) {
        this.mode = mode;
    }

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
        // No view is returned, so nothing covers the region.
        return null;
    }

    @Override
    public final void start2(int offset) {
        // Only mode 0 logs a warning; both modes then run the base start.
        if (this.mode == 0) {
            LogManager.getLogger("XFA:Input").warn("start: %s, switching to the video input is not supported", describe());
        }
        super.start2(offset);
    }
}
