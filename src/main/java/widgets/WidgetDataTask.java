package widgets;

import android.content.Context;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import de.greenrobot.event.EventBus;

import app.support.TypefaceCompatBase;
import events.WidgetDataAvailableEvent;
import logging.LogMessage;
import util.LogUtils;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.WidgetData;

/**
 * Fetches a data widget's data from the CMS (GetData), saves it in the library and tells the
 * widgets that it is there.
 */
public final class WidgetDataTask implements Runnable {
    public final Context context;
    public final WidgetData widget;

    public WidgetDataTask(Context context, WidgetData widget) {
        this.context = context;
        this.widget = widget;
    }

    @Override
    public final void run() {
        try {
            // A widgetId that is not a number throws NumberFormatException; nothing is written and
            // the failure is reported.
            String data = TypefaceCompatBase.createDefaultXmdsClient(this.context).getData(Integer.parseInt(this.widget.widgetId));

            // Replaces the previous data; a failed write can leave the file partly written, with
            // no event posted.
            try (FileOutputStream out = new FileOutputStream(this.widget.file)) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }

            // Posted only after the file is closed, so listeners read complete data.
            EventBus.getDefault().post(new WidgetDataAvailableEvent(this.widget.widgetId));
        } catch (Exception e) {
            // Every failure is reported and swallowed, so the task never throws to its executor.
            ErrorReporter.report(new LogMessage(this.context, 1, "WidgetDataTask",
                    LogUtils.describe(e, new StringBuilder("Unable to get data for widget " + this.widget.widgetId + ": "))), true);
        }
    }
}
