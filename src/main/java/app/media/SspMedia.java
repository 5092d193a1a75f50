package app.media;

import android.view.View;

import uk.org.galrivio.log.LogManager;

/**
 * An ad slot filled from the ad exchange: each start plays the exchange's next creative in the region, and its
 * end ends the slot. With no creative it shows nothing and leaves its region empty for its duration.
 */
public final class SspMedia extends MediaWidget {
    private MediaWidget ad;

    @Override
    public final boolean isOverlay() {
        return ad != null && ad.isOverlay();
    }

    @Override
    public final boolean canRun() {
        return isRunning();
    }

    @Override
    public final View getView() {
        return ad == null ? null : ad.getView();
    }

    @Override
    public final void start2(int offset) {
        ensureHandler();
        try {
            // Any throw from fetching or starting the ad falls through to the empty-slot start
            // below.
            ad = player.displayManager.getAdspaceManager().nextAdWidget(player, scene, region);
            ad.markRunning();
            ad.start2(offset);
            return;
        } catch (Exception e) {
            LogManager.getLogger("XFA:Ssp").info("start: %s, no ad to show", describe());
        }
        super.start2(offset);
    }

    @Override
    public final void stop() {
        // endAd clears ad, so stop followed by destroy ends the ad only once.
        endAd();
        super.stop();
    }

    @Override
    public final void destroy() {
        endAd();
        super.destroy();
    }

    /**
     * The ad is stopped before it is destroyed, and the field is cleared so getView and isOverlay
     * fall back to the empty slot.
     */
    private void endAd() {
        if (ad != null) {
            ad.stop();
            ad.destroy();
            ad = null;
        }
    }
}
