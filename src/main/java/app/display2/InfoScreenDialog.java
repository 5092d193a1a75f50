package app.display2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.app.dmplayer.R;

import app.xmds.XmdsManager;

/*
 * Shows the player's status as the XMDS manager reports it.
 */
public class InfoScreenDialog extends DialogFragment {
    public XmdsManager xmdsManager;
    public DialogInterface.OnDismissListener dismissListener;
    /**
     * Only ever set to true here, so once dismissed the fragment keeps reporting it.
     */
    public boolean dismissed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.infoscreen_dialog_heading);
        // Before the player is configured there is no XMDS manager, and nothing to report yet.
        builder.setMessage(xmdsManager != null ? xmdsManager.getStatusText() : "");
        builder.setNegativeButton("Close", new CloseDialogListener());

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Set before the parent's handling and the listener, so both already see the dialog as
        // dismissed.
        dismissed = true;
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
