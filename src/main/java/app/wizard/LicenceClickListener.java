package app.wizard;

import android.view.View;

import com.bratelix.playerlicensetest.PlayerLicensePrefs;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * The licence screen's buttons, by kind: 0 saves the licence key where the licence client keeps it and
 * activates it, or checks the licence when the field is empty; 1 skips the check and closes the screen.
 */
public final class LicenceClickListener implements View.OnClickListener {
    public final LicenceCheckActivity activity;
    public final int kind;

    public LicenceClickListener(LicenceCheckActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // One check at a time.
                if (activity.licenceListener != null) {
                    return;
                }
                String key = activity.licenceCodeInput.getText().toString().trim();
                // The key is saved before the request, even when it is empty.
                new PlayerLicensePrefs(activity).setLicenseKey(key);

                activity.updateLicenceState(true, false);
                // The task is kept as the listener, so the guard above ignores clicks until the
                // task clears it.
                activity.licenceListener = new LicenceCheckTask(activity, key);
                new Thread(activity.licenceListener, "LicenceCheck").start();
                break;
            }
            case 1:
                activity.finish();
                break;
        }
    }
}
