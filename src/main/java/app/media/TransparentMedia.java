/*
 * A media item that sets options only: it records preNavigate as the isPreNavigate option, reads
 * transparency into transparent and selects render mode 5.
 */
package app.media;

public final class TransparentMedia extends BaseMediaItem {
    public final boolean preNavigate;

    public TransparentMedia() {
        this.preNavigate = false;
    }

    public TransparentMedia(boolean isPrenavigate) {
        this.preNavigate = isPrenavigate;
    }

    @Override
    public final boolean canRun() {
        // Runnable only when already running and the base class also allows it.
        return isRunning() && super.canRun();
    }

    @Override
    public final void markRunning() {
        super.markRunning();
        if (this.preNavigate) {
            this.options.setOption("isPreNavigate", "1");
        }
        // The transparency option defaults to 1, which makes the item transparent.
        this.transparent = this.options.getIntOption(1, "transparency") == 1;
        setRenderMode(5);
    }
}
