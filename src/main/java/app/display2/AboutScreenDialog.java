/*
 * Builds the about dialog as an AlertDialog: it inflates the about layout, fills its header with
 * the application name, version name and "R" plus version code, and adds a Close button that
 * dismisses it.
 */
package app.display2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.app.dmplayer.R;

import uk.org.galrivio.xmds.XmdsSettings;

/*
 * Shows the about dialog with the application name and version.
 */
public class AboutScreenDialog extends DialogFragment {

    public AboutScreenDialog() {
    }

    /**
     * The int argument is not used; this builds the same empty fragment as the no-argument
     * constructor.
     */
    public AboutScreenDialog(int ignored) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogContent = inflater.inflate(R.layout.aboutscreen_dialog, null);
		builder.setView(dialogContent);
		builder.setTitle(R.string.about_dialog_heading);
        TextView headerText = dialogContent.findViewById(R.id.aboutscreen_dialog_header);

        // For example, a name of Player with version 1.8 and code 108 gives "Player 1.8 R108".
        String headertext = getResources().getString(R.string.app_name) +
                " " + XmdsSettings.getVersionName(this.getActivity()) +
				" R" + XmdsSettings.getVersionCode(this.getActivity());

        headerText.setText(headertext);
		builder.setNegativeButton("Close", new CloseDialogListener());

		return builder.create();
	}
}
