package app.display2;

import android.view.View;

import uk.org.galrivio.player.Player;

/**
 * Shows the action bar again when the system bars come back, as they do on a swipe or a touch.
 */
public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final Player player;

    public SystemUiListener(Player player) {
        this.player = player;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only the navigation flag is tested: once it clears, the bars are back and the action bar
        // is shown again.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            this.player.setUiVisibility(true, true);
        }
    }
}
