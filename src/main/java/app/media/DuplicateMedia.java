package app.media;

import android.view.View;

import uk.org.galrivio.log.LogManager;

/**
 * The video input of a blackbox device. This player has no capture of that input, so the widget
 * shows nothing and leaves its region empty for its duration.
 */
public final class DuplicateMedia extends MediaWidget {
    @Override
    public final boolean isOverlay() {
        return false;
    }

    @Override
    public final boolean canRun() {
        // It can run whenever it is marked running, since there is no file to wait for.
        return isRunning();
    }

    @Override
    public final View getView() {
        // With no view, nothing is drawn and the region stays empty.
        return null;
    }

    @Override
    public final void start2(int offset) {
        LogManager.getLogger("XFA:Input").warn("start: %s, the video input is not supported", describe());
        super.start2(offset);
    }
}
