package app.display2;

/**
 * Region's posted work; the kind picks it: 0 finishes stopping a widget that leaves through its
 * transition by switching to the next, 1 exits the region, 3 prepares the next widget.
 */
public final class RegionAction implements Runnable {
    public final Region region;
    public final int kind;

    public RegionAction(Region region, int kind) {
        this.region = region;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any other kind, 2 included, does nothing.
        switch (this.kind) {
            case 0:
                this.region.switchMedia();
                return;
            case 1:
                this.region.regionExit();
                return;
            case 3:
                // Passes the sequence after the one the region holds now.
                this.region.preLoadNext(this.region.sequence + 1, 0, true);
                return;
        }
    }
}
