package app.wizard;

import android.preference.PreferenceManager;
import android.view.View;

import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The licence screen's buttons, by kind: 0 saves the e-mail address and starts a licence check,
 * 1 skips the check and closes the screen.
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
                String email = activity.licenceCodeInput.getText().toString().trim();
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                        .putString("emailAddress", email)
                        .apply();
                PlayerSettings.emailAddress = email;

                activity.updateLicenceState(true, false);
                activity.licenceListener = new LicenceCheckTask(activity);
                new Thread(activity.licenceListener, "LicenceCheck").start();
                break;
            }
            case 1:
                activity.finish();
                break;
        }
    }
}
