package reporting;

import android.content.Context;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.support.TypefaceCompatBase;
import logging.LogMessage;
import util.LogUtils;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.TaskQueue;

/**
 * One proof-of-play record, for a layout or for a widget in it. Run on the task queue, it submits
 * itself to the CMS, with the records still kept.
 */
public final class StatRecord implements Runnable {
    /**
     * Ids start at 1 and are unique in the process; a copy shares its original's id.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    // Records the CMS has not accepted yet, or whose aggregation period has not ended
    public static final List<StatRecord> pending = new ArrayList<>();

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

    /**
     * The tag list is new but holds the same StatTag objects, so changing a tag changes it in both
     * records.
     */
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

    /**
     * Where the record falls: its own times with "Individual" aggregation, else the hour or the day it started in.
     */
    private LocalDateTime[] period(String level) {
        if (level.equalsIgnoreCase("Hourly")) {
            // The hour the record started in; e.g. a start of 14:37:12 gives 14:00 to 15:00.
            LocalDateTime hour = this.start.hourOfDay().roundFloorCopy();
            return new LocalDateTime[]{hour, hour.plusHours(1)};
        } else if (level.equalsIgnoreCase("Daily")) {
            // Midnight to midnight of the start day.
            LocalDateTime day = this.start.withMillisOfDay(0);
            return new LocalDateTime[]{day, day.plusDays(1)};
        }
        // Individual and any other level use the record's own times, so end must be set before the
        // record runs.
        return new LocalDateTime[]{this.start, this.end};
    }

    /**
     * Keeps this record with those the CMS has not yet accepted, and submits each whose period has ended: one stat
     * a record, or one a layout or widget and period as the aggregation level says. What fails is kept for the
     * next record.
     */
    @Override
    public void run() {
        String level = PlayerSettings.getAggregationLevel();
        LocalDateTime now = new LocalDateTime();
        Map<String, List<StatRecord>> stats = new LinkedHashMap<>();
        List<StatRecord> sent = new ArrayList<>();
        synchronized (pending) {
            // Added even when its period has not ended; it then waits for a later run.
            pending.add(this);
            for (StatRecord record : pending) {
                LocalDateTime[] period = record.period(level);
                // A period ending exactly now counts as ended.
                if (!period[1].isAfter(now)) {
                    // Individual gives each record its own stat. Otherwise records of the same
                    // schedule, layout, widget ("null" for a layout) and period start merge into
                    // one.
                    String key = level.equalsIgnoreCase("Individual") ? String.valueOf(record.id)
                            : record.scheduleId + "|" + record.layoutId + "|" + record.widgetId + "|" + period[0];
                    // LinkedHashMap keeps the stats in the order of the pending list.
                    stats.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
                    sent.add(record);
                }
            }
        }
        // With nothing ended the CMS is not contacted, and this record stays pending.
        if (sent.isEmpty()) {
            return;
        }

        StringBuilder xml = new StringBuilder("<stats>");
        for (List<StatRecord> group : stats.values()) {
            StatRecord first = group.get(0);
            // Every record in a group has the same period, so the first one's stands for all.
            LocalDateTime[] period = first.period(level);
            int duration = 0;
            Map<String, StatTag> engagements = new LinkedHashMap<>();
            for (StatRecord record : group) {
                // Whole seconds, cut down per record; e.g. two records of 2.9 s each add up to 4,
                // not 5.
                duration += Seconds.secondsBetween(record.start, record.end).getSeconds();
                for (StatTag statTag : record.tags) {
                    // Tags with the same text merge across the group, adding their counts and
                    // durations.
                    StatTag engagement = engagements.computeIfAbsent(statTag.tag, tag -> new StatTag());
                    engagement.tag = statTag.tag;
                    engagement.duration += statTag.duration;
                    engagement.count += statTag.count;
                }
            }
            first.append(xml, period[0], period[1], group.size(), duration, engagements.values());
        }
        xml.append("</stats>");

        // Sent outside the lock, so records can be added meanwhile; only those in this submission
        // are removed afterwards.
        try {
            TypefaceCompatBase.createDefaultXmdsClient(this.context).submitStats(xml.toString());
            synchronized (pending) {
                // StatRecord keeps Object's equals, so removal is by identity; a copy of a sent
                // record stays pending.
                pending.removeAll(sent);
            }
        } catch (Exception e) {
            // The sent records stay pending and go again when a later record runs.
            ErrorReporter.report(new LogMessage(this.context, 1, "StatRecord",
                    LogUtils.describe(e, new StringBuilder("Unable to submit stats, kept for the next try: "))), true);
        }
    }

    private void append(StringBuilder xml, LocalDateTime from, LocalDateTime to, int count, int duration, Collection<StatTag> engagements) {
        // Only the widget id and tag text are escaped; the other attributes are numbers or fixed
        // words.
        Escaper escaper = XmlEscapers.xmlAttributeEscaper();
        xml.append("<stat type=\"").append(this.widgetId == null ? "layout" : "media").append("\"");
        // Local time to the second, with no zone.
        xml.append(" fromdt=\"").append(dateFormat.print(from)).append("\"");
        xml.append(" todt=\"").append(dateFormat.print(to)).append("\"");
        xml.append(" scheduleid=\"").append(this.scheduleId).append("\"");
        xml.append(" layoutid=\"").append(this.layoutId).append("\"");
        if (this.widgetId != null) {
            xml.append(" mediaid=\"").append(escaper.escape(this.widgetId)).append("\"");
        }
        xml.append(" count=\"").append(count).append("\" duration=\"").append(duration).append("\">");
        xml.append("<engagements>");
        for (StatTag statTag : engagements) {
            xml.append("<engagement tag=\"").append(escaper.escape(statTag.tag)).append("\"");
            xml.append(" duration=\"").append(statTag.duration).append("\"");
            xml.append(" count=\"").append(statTag.count).append("\"/>");
        }
        xml.append("</engagements></stat>");
    }
}
