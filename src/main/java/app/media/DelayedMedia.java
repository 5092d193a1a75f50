package app.media;

public final class DelayedMedia extends BaseMediaItem {
    @Override
    public final void markRunning() {
        super.markRunning();
        // This widget does no work of its own: its page is the CMS-rendered resource, fetched
        // again once it is older than five minutes.
        expireAfter(5);
    }
}
