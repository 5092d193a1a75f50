/*
 * Runs the licence step of the wizard. onCreate pre-fills an input with the stored licence key,
 * locks it when the licence comes from the CMS, shows the status text from the licence manager,
 * and wires the check and skip buttons to LicenceClickListener with the modes 0 and 1. The scroll,
 * success and progress views captured at the end of onCreate are later switched by
 * updateLicenceState, which fades them according to whether a check is running or has completed,
 * so that method must not run before onCreate.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.display2.DisplayTask;

import app.wizard.LicenceClickListener;
import app.wizard.VisibilityAnimatorListener;
import app.wizard.ShowHideAnimatorListener;
import app.wizard.LicenceCheckTask;

import com.bratelix.playerlicensetest.PlayerLicenseManager;
import com.bratelix.playerlicensetest.PlayerLicensePrefs;
import com.app.dmplayer.R;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

public class LicenceCheckActivity extends Activity {

    public LicenceCheckTask licenceListener=null;

    public View progressView;
    public View successMessageView;
    public View scrollView;
    public EditText licenceCodeInput;
    public final DisplayTask dialogHelper = new DisplayTask(this, 7);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_check);

        // Setup email
        licenceCodeInput = this.findViewById(R.id.wizard_licence_code);

        // The field holds the licence key, kept by the licence client.
        licenceCodeInput.setText(new PlayerLicensePrefs(this).getLicenseKey());

        // With a CMS-supplied licence the field is read-only and the description section is hidden
        // if the layout has it; otherwise the in-CMS section is hidden and the cursor goes after
        // the pre-filled text.
        if (PlayerSettings.licenceProvidedByCms) {
            licenceCodeInput.setEnabled(false);

            final View emailDescriptionSection = findViewById(R.id.wizard_licence_email_desc);
            if (emailDescriptionSection != null) {
                emailDescriptionSection.setVisibility(View.GONE);
            }
        }
        else {
            // Hide the email in CMS section
            findViewById(R.id.wizard_licence_email_in_cms).setVisibility(View.GONE);

            // Set the cursor value to be at the end of the pre-populated email
            final Editable editable = licenceCodeInput.getText();
            Selection.setSelection(editable, editable.length());
        }

        // Show the current licence state.
        final TextView status = findViewById(R.id.wizard_licence_existing_info);

        // A licensed player shows the description section again, even if the CMS branch above hid
        // it. The status view becomes visible in both branches, and its text is set below from
        // PlayerLicenseManager either way.
        if (XmdsSettings.isLicensed(getApplicationContext())) {
            final String type = XmdsSettings.licenceType;

            if (type.equals("trial")) {
                String.format(this.getApplicationContext().getString(R.string.licence_dialog_currentstate_trial), XmdsSettings.getTrialDaysRemaining(this.getApplicationContext()));
            } else {
                this.getApplication().getString(R.string.licence_dialog_currentstate_licenced);
            }

            final View emailDescriptionSection = findViewById(R.id.wizard_licence_email_desc);
            if (emailDescriptionSection != null) {
                emailDescriptionSection.setVisibility(View.VISIBLE);
            }

            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.VISIBLE);
            this.getApplication().getString(R.string.licence_dialog_currentstate_not_licenced);
        }

        // Show the status from the manager
        status.setText(PlayerLicenseManager.getFormattedStatus(this));

        // Setup buttons
        final Button licenceCheckButton = this.findViewById(R.id.wizard_licence_button);
        // Both buttons share one listener class, told apart only by the integer 0 or 1.
        licenceCheckButton.setOnClickListener(new LicenceClickListener(this, 0));

        final Button skipButton = this.findViewById(R.id.wizard_licence_skip);
        skipButton.setOnClickListener(new LicenceClickListener(this, 1));

        // These fields are assigned only here, so updateLicenceState depends on onCreate having
        // completed.
        scrollView = findViewById(R.id.licence_check_scroll);
        successMessageView = findViewById(R.id.wizard_licence_success_message);
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public final void updateLicenceState(final boolean inProgress, final boolean completed) {
        // Worked cases: (true, false) hides the form and shows the spinner; (false, true) fades
        // the success message in and gives both the form and the spinner GONE; (false, false)
        // restores the form with the spinner gone.
        final int scrollVisibility = (completed || inProgress) ? View.GONE : View.VISIBLE;
        final int progressVisibility = inProgress ? View.VISIBLE : View.GONE;

        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The form's alpha drops to 0 only while in progress; when completed it keeps alpha 1 but
        // is handed GONE as its target visibility.
        scrollView.animate()
                .setDuration(shortAnimTime)
                .alpha(inProgress ? 0 : 1)
                .setListener(new VisibilityAnimatorListener(this, scrollVisibility, 0));

        successMessageView.animate()
                .setDuration(shortAnimTime)
                .alpha(completed ? 1 : 0)
                .setListener(new ShowHideAnimatorListener(this, completed));

        // Visibility is set before the fade, so a spinner being shown can be seen while its alpha
        // rises, while a spinner being hidden goes to GONE at once.
        progressView.setVisibility(progressVisibility);
        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(inProgress ? 1 : 0)
                .setListener(new VisibilityAnimatorListener(this, progressVisibility, 1));
    }
}
