package app.display2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.app.dmplayer.R;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.PlayerSettings;

/*
 * Asks for the settings password, then opens what the menu item with menuItemId opens.
 */
public class SettingsPasswordDialog extends DialogFragment {
    /**
     * Picks the screen that open starts; a value matching none of the four menu ids opens nothing.
     */
    public int menuItemId;

    /**
     * DialogFragment needs a public no-argument constructor to re-create the fragment after a
     * configuration change.
     */
    public SettingsPasswordDialog() {
    }

    /**
     * The int argument is not used; this builds the same dialog as the no-argument constructor.
     */
    public SettingsPasswordDialog(int ignored) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText password = new EditText(getActivity());
        // Masks the typed characters as a password field.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_password_heading);
        builder.setView(password);
        builder.setPositiveButton("OK", (dialog, which) -> {
            // An exact, case-sensitive match. settingsPassword must not be null. A wrong password
            // is only logged, and the dialog closes either way, as an AlertDialog button does.
            if (PlayerSettings.settingsPassword.equals(password.getText().toString())) {
                open(getActivity());
            } else {
                LogManager.getLogger("SettingsPasswordDialog").info("onClick: wrong settings password");
            }
        });
        builder.setNegativeButton("Cancel", new CloseDialogListener());

        return builder.create();
    }

    public final void open(Activity activity) {
        if (menuItemId == R.id.settings) {
            activity.startActivity(new Intent(activity.getApplicationContext(), SettingsActivity.class));
        } else if (menuItemId == R.id.connectWizard) {
            activity.startActivity(new Intent(activity.getApplicationContext(), ConfigActivity.class));
        } else if (menuItemId == R.id.licence_check) {
            activity.startActivity(new Intent(activity.getApplicationContext(), LicenceCheckActivity.class));
        } else if (menuItemId == R.id.system_menu) {
            // As from the menu: the heartbeat goes to 15 minutes while the player is away in the system settings.
            HeartBeatReceiver.scheduleHeartBeat(activity.getApplicationContext(), 15 * 60 * 1000);
            activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
        }
    }
}
