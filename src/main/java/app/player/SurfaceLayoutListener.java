package app.player;

import android.view.ViewTreeObserver;

/**
 * A global-layout listener that does one job for its target, chosen by kind.
 */
public final class SurfaceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object target;
    public final int kind;
    /**
     * The size of the SurfaceView when its surface package was last requested.
     */
    public int width = 0;
    /**
     * Both start at 0, so the first qualifying layout with a non-zero size requests a package.
     */
    public int height = 0;

    public SurfaceLayoutListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onGlobalLayout() {
        // Kind 5: a PlayerClient's SurfaceView was laid out. A surface package is made for one
        // size, so a connected player asks for a new one whenever the view's size changes.
        switch (this.kind) {
            case 5: {
                PlayerClient client = (PlayerClient) this.target;
                int w = client.surfaceView.getWidth();
                int h = client.surfaceView.getHeight();
                // The size is stored only when a package is requested, so a resize seen while
                // disconnected, releasing or detached still triggers a request on a later layout.
                if (client.connected && !client.releasing && client.service != null
                        && client.surfaceView.isAttachedToWindow() && (w != this.width || h != this.height)) {
                    this.width = w;
                    this.height = h;
                    PlayerClient.requestSurfacePackage(client);
                }
                break;
            }
        }
    }
}
