package app.media;

import android.os.Bundle;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;

/**
 * Receives the Amino player service's events for one VideoMedia and hands each to the matching
 * handler on the UI thread. Events whose name ends in FAIL or contains ERROR are errors.
 */
public final class PlayerEventListener {
    public final VideoMedia media;

    public PlayerEventListener(final VideoMedia media) {
        this.media = media;
    }

    /**
     * Called on a worker thread; a widget already destroyed has no player and gets nothing.
     */
    public final void onEvent(final String event, final Bundle extras) {
        final Player player = media.player;
        if (player == null) {
            return;
        }
        // Each event is handled on the UI thread, in the order the events were posted.
        player.runOnUiThread(() -> {
            // Names are compared exactly. A null event fails every test and reaches the final
            // branch, where it is only logged.
            if ("PREPARED".equals(event)) {
                media.handlePrepareReady();
            } else if ("PLAYBACK_STARTED".equals(event)) {
                media.handlePlaybackStarted();
            } else if ("PLAYBACK_ENDED".equals(event)) {
                media.handlePlaybackEnded();
            } else if (event != null && (event.endsWith("FAIL") || event.contains("ERROR"))) {
                media.handleError(event, extras);
            } else {
                LogManager.getLogger("XFA:AminoVideoMedia").debug("onEvent: %s, ignored event %s", media.describe(), event);
            }
        });
    }
}
