/*
 * Calls the base markRunning, then schedules expiry through expireAfter(5).
 */
package app.media;

public final class DelayedMedia extends BaseMediaItem {
    @Override
    public final void markRunning() {
        super.markRunning();
        expireAfter(5);
    }
}
