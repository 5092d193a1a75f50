package app.display2;

import android.content.DialogInterface;

import uk.org.galrivio.player.Player;

/**
 * Kind 0: tells the player its info screen has been closed.
 */
public final class InfoDismissListener implements DialogInterface.OnDismissListener {
    public final Object target;
    public final int kind;

    public InfoDismissListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            // Kind 0 expects a Player as its target, or the cast throws. Any other kind does
            // nothing.
            case 0:
                ((Player) this.target).infoScreenShown = false;
                break;
        }
    }
}
