package status;

import android.content.Context;

import app.core.DeviceReport;
import app.support.TypefaceCompatBase;
import logging.LogMessage;
import util.LogUtils;

import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Sends the device report (space, memory, address, location) to the CMS as the display status.
 */
public final class StatusUpdate implements Runnable {
    // One status update at a time
    public static final Object lock = new Object();

    public final Context context;

    public StatusUpdate(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // Held while the report is built and sent, so a second update waits until the first
        // finishes.
        synchronized (lock) {
            try {
                String status = DeviceReport.getReport(this.context).toJson().toString();
                TypefaceCompatBase.createDefaultXmdsClient(this.context).notifyStatus(status);
            } catch (Exception e) {
                // Reported, not rethrown; nothing here sends the status again.
                ErrorReporter.report(new LogMessage(this.context, 1, "StatusUpdate",
                        LogUtils.describe(e, new StringBuilder("Unable to send the status: "))), true);
            }
        }
    }
}
