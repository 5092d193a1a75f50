package app.wizard;

import de.greenrobot.event.EventBus;

import events.LicenceCheckEvent;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Asks for a licence check with the e-mail address just saved, then shows the screen's confirmation.
 */
public final class LicenceCheckTask implements Runnable {
    public final LicenceCheckActivity activity;

    public LicenceCheckTask(LicenceCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new LicenceCheckEvent());

        activity.runOnUiThread(() -> {
            activity.licenceListener = null;
            activity.updateLicenceState(false, true);
        });
    }
}
