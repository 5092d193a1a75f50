/*
 * Dismisses the dialog whose button was pressed, whichever button that was.
 */
package app.display2;

import android.content.DialogInterface;

public final class CloseDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
}
