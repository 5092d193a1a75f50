package app.wizard;

import android.content.Context;
import android.widget.TextView;

import com.app.dmplayer.R;
import com.bratelix.playerlicensetest.PlayerLicenseManager;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * The licence screen's request, off the UI thread: activates the key given in the field with the licence server, or
 * checks the licence when there is none, then shows the server's answer (and the status the licence client kept).
 */
public final class LicenceCheckTask implements Runnable {
    public final LicenceCheckActivity activity;
    private final String key;

    public LicenceCheckTask(LicenceCheckActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void run() {
        Context context = activity.getApplicationContext();
        // An empty key checks the existing licence; any other key is activated. Both calls block,
        // so this runs on its own thread.
        boolean canPlay = key.isEmpty()
                ? PlayerLicenseManager.checkLicenseSynchronous(context)
                : PlayerLicenseManager.activateLicenseSynchronous(context, key);

        // Views may only change on the UI thread.
        activity.runOnUiThread(() -> {
            // Clearing the listener lets the button start another check.
            activity.licenceListener = null;
            ((TextView) activity.successMessageView).setText(activity.getString(canPlay ? R.string.licence_allowed : R.string.licence_refused,
                    PlayerLicenseManager.getFormattedStatus(activity)));
            activity.updateLicenceState(false, true);
        });
    }
}
