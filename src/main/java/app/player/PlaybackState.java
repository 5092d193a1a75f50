package app.player;

/**
 * Holds the playback position, duration and buffered duration, using Long.MIN_VALUE as a marker for a position that
 * is not yet known.
 */
public final class PlaybackState {
    private static final long UNKNOWN_POSITION = Long.MIN_VALUE;

    public long position;
    public long duration;
    public long bufferedDuration;

    public PlaybackState() {
        position = UNKNOWN_POSITION;
    }

    // Leaves position at zero instead of UNKNOWN_POSITION.
    public PlaybackState(int i) {}
}
