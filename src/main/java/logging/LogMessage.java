package logging;

import android.content.Context;

import org.joda.time.LocalDateTime;

/**
 * One log line for the CMS. Level 1 is an error, any other level is audit; a message built from an event type,
 * an alert type and a reference id is a display event.
 */
public final class LogMessage {
    public static final String ERROR = "error";
    public static final String AUDIT = "audit";
    public static final String EVENT = "event";

    /**
     * The time the message was built, in the device's local time with no zone.
     */
    public final LocalDateTime date = new LocalDateTime();
    public final String category;
    public final String method;
    public final String message;
    public String eventType;
    public String alertType;
    public String refId;

    public LogMessage(Context context, int level, String method, String message) {
        // Only level 1 is an error; 0, negative and any other level are audit.
        this.category = level == 1 ? ERROR : AUDIT;
        this.method = method;
        this.message = message;
    }

    /**
     * With no level given the message is an error.
     */
    public LogMessage(Context context, String method, String message) {
        this(context, 1, method, message);
    }

    public LogMessage(Context context, String eventType, String alertType, String refId, String message) {
        this.category = EVENT;
        // An event's method is its event type; in error and audit messages eventType, alertType
        // and refId stay null.
        this.method = eventType;
        this.message = message;
        this.eventType = eventType;
        this.alertType = alertType;
        this.refId = refId;
    }
}
