package reporting;

import android.content.Context;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.support.TypefaceCompatBase;
import logging.LogMessage;
import util.LogUtils;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.TaskQueue;

/**
 * One proof-of-play record, for a layout or for a widget in it. Run on the task queue, it submits
 * itself to the CMS.
 */
public final class StatRecord implements Runnable {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public final Context context;
    public final int id;
    public final int scheduleId;
    public final int layoutId;
    // null for a layout record
    public final String widgetId;
    public LocalDateTime start;
    public LocalDateTime end;
    public final ArrayList<StatTag> tags;
    public TaskQueue taskQueue;

    public StatRecord(Context context, int scheduleId, int layoutId) {
        this(context, scheduleId, layoutId, null);
    }

    public StatRecord(Context context, int scheduleId, int layoutId, String widgetId) {
        this.context = context;
        this.id = nextId.getAndIncrement();
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.widgetId = widgetId;
        this.tags = new ArrayList<>();
    }

    public StatRecord(StatRecord other) {
        this.context = other.context;
        this.id = other.id;
        this.scheduleId = other.scheduleId;
        this.layoutId = other.layoutId;
        this.widgetId = other.widgetId;
        this.start = other.start;
        this.end = other.end;
        this.tags = new ArrayList<>(other.tags);
        this.taskQueue = other.taskQueue;
    }

    public int getId() {
        return this.id;
    }

    // The location where the record ended, as "latitude,longitude"
    public void setLocation(String location) {
        StatTag statTag = new StatTag();
        statTag.tag = "LOCATION|" + location;
        statTag.statId = this.id;
        statTag.count = 1;
        this.tags.add(statTag);
    }

    @Override
    public void run() {
        Escaper escaper = XmlEscapers.xmlAttributeEscaper();
        StringBuilder xml = new StringBuilder("<stats><stat");
        xml.append(" type=\"").append(this.widgetId == null ? "layout" : "media").append("\"");
        xml.append(" fromdt=\"").append(dateFormat.print(this.start)).append("\"");
        xml.append(" todt=\"").append(dateFormat.print(this.end)).append("\"");
        xml.append(" scheduleid=\"").append(this.scheduleId).append("\"");
        xml.append(" layoutid=\"").append(this.layoutId).append("\"");
        if (this.widgetId != null) {
            xml.append(" mediaid=\"").append(escaper.escape(this.widgetId)).append("\"");
        }
        xml.append(" count=\"1\" duration=\"").append(Seconds.secondsBetween(this.start, this.end).getSeconds()).append("\">");
        xml.append("<engagements>");
        for (StatTag statTag : this.tags) {
            xml.append("<engagement tag=\"").append(escaper.escape(statTag.tag)).append("\"");
            xml.append(" duration=\"").append(statTag.duration).append("\"");
            xml.append(" count=\"").append(statTag.count).append("\"/>");
        }
        xml.append("</engagements></stat></stats>");

        try {
            TypefaceCompatBase.createDefaultXmdsClient(this.context).submitStats(xml.toString());
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(this.context, 1, "StatRecord",
                    LogUtils.describe(e, new StringBuilder("Unable to submit stats: "))), true);
        }
    }
}
