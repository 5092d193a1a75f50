package app.player;

import session.Session;

/**
 * Holds the playback position, using Long.MIN_VALUE as a marker for a position that is not yet
 * known.
 */
public final class PlaybackState {
    private static final long UNKNOWN_POSITION = Long.MIN_VALUE;

    public long position;

    public PlaybackState() {
        position = UNKNOWN_POSITION;
    }

    public Session openSession() {
        return new Session(this);
    }

    // Leaves position at zero instead of UNKNOWN_POSITION.
    public PlaybackState(int i) {}
}
