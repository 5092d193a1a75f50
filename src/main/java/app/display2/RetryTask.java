package app.display2;

import uk.org.galrivio.log.LogManager;

/**
 * LayoutManager's delayed work; the kind picks it: 0 retries starting the next layout, 1 starts
 * the next layout, 2 prepares the next layout, 3 brings the current layout and the overlays to
 * the front once the outgoing layout's transition is over.
 */
public final class RetryTask implements Runnable {
    public final LayoutManager layoutManager;
    public final int kind;

    public RetryTask(LayoutManager layoutManager, int kind) {
        this.layoutManager = layoutManager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Only the retry kind clears retryQueued; kind 1 leaves it as it is.
                this.layoutManager.retryQueued = false;
                this.layoutManager.startNextLayout();
                return;
            case 1:
                this.layoutManager.startNextLayout();
                return;
            case 2:
                this.layoutManager.setNextLayout();
                return;
            case 3:
                // Under the layout manager's lock, the null check and the reordering form one step
                // for every other holder of that lock.
                synchronized (this.layoutManager.lock) {
                    try {
                        if (this.layoutManager.currentLayout != null) {
                            this.layoutManager.currentLayout.bringToFront();
                            // bringToFront raises the layout above everything, overlays included,
                            // so the overlays must be raised again afterwards.
                            this.layoutManager.bringOverlaysBackOnTop();
                            // bringToFront only reorders the children; the root is asked to lay
                            // out again so that the new order shows.
                            this.layoutManager.scene.root.requestLayout();
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("XFA:LayoutManager").error("startNextLayout: Cannot bring current layout on top: %s", e.getMessage());
                    }
                }
                return;
        }
    }
}
