package app.xmds;

import android.content.Context;

import app.display2.DisplayManager2;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The player's link with the CMS over XMDS, as the info screen shows it.
 */
public final class XmdsManager {
    public final Context context;
    public final DisplayManager2 displayManager;

    public XmdsManager(Context context, DisplayManager2 displayManager) {
        this.context = context;
        this.displayManager = displayManager;
    }

    public final String getStatusText() {
        return "CMS: " + PlayerSettings.serverAddress
                + "\nDisplay: " + PlayerSettings.getDisplayName()
                + "\nHardware key: " + PlayerSettings.hardwareKey
                + "\nLast collection: " + (XmdsSettings.lastCheck != null ? PlayerSettings.dateTimeFormat.print(XmdsSettings.lastCheck) : "never")
                + "\n" + PlayerSettings.getStatusText();
    }
}
