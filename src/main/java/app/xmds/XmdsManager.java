package app.xmds;

import android.content.Context;

import app.core.DeviceReport;
import app.display2.DisplayManager2;
import app.display2.Layout;

import uk.org.galrivio.player.Xibo;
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
        DeviceReport report = DeviceReport.getReport(context);
        // The display manager may be null. The layout then reads "none" and the sync line is left
        // out.
        Layout layout = displayManager != null ? displayManager.layoutManager.currentLayout : null;
        // lastCheck null reads "never". Space is shown in MB by integer division by 0x100000, e.g.
        // 5,242,880,000 bytes gives 5000.
        return "CMS: " + PlayerSettings.serverAddress
                + "\nDisplay: " + PlayerSettings.getDisplayName()
                + "\nHardware key: " + PlayerSettings.hardwareKey
                + "\nLast collection: " + (XmdsSettings.lastCheck != null ? PlayerSettings.dateTimeFormat.print(XmdsSettings.lastCheck) : "never")
                + "\nUpgrade: " + PlayerSettings.upgradeMessage
                + "\nUpgrade window: " + PlayerSettings.upgradeWindowStatus
                + "\nXMR: " + PlayerSettings.xmrAddress + ", last heartbeat " + PlayerSettings.dateTimeFormat.print(Xibo.getLastXmrHeartbeat())
                + "\nStorage: " + PlayerSettings.storageDirectory + ", " + report.availableSpace / 0x100000 + " of " + report.totalSpace / 0x100000 + " MB free"
                + "\nLicence: " + XmdsSettings.licenceType + ", " + XmdsSettings.getTrialDaysRemaining(context) + " trial days left"
                + "\nLayout: " + (layout != null ? layout.getDebugInfo() : "none")
                + "\n" + PlayerSettings.getStatusText()
                + (displayManager != null ? "\n" + displayManager.getSyncStatus() : "");
    }
}
