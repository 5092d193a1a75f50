package uk.org.galrivio.log;

import org.joda.time.LocalDateTime;

/**
 * A fault for the CMS: a code and a reason, kept under a key until it expires.
 */
public final class LogEntry {
    public final LocalDateTime date = new LocalDateTime();
    public final int code;
    public final String reason;
    public LocalDateTime expires;
    public int scheduleId;
    public int layoutId;
    public int mediaId;
    public String uri;
    public String key;
    public String category;

    public LogEntry(int code, String reason) {
        // The defaults: expiry an hour from now, and no schedule, layout or media.
        this(code, reason, new LocalDateTime().plusHours(1), 0, 0, 0);
    }

    public LogEntry(int code, String reason, LocalDateTime expires, int scheduleId, int layoutId, int mediaId) {
        this.code = code;
        this.reason = reason;
        this.expires = expires;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.mediaId = mediaId;
        // The key starts as the code alone, so another fault with the same code replaces this one
        // in ErrorReporter's map.
        this.key = String.valueOf(code);
    }

    public void setUri(String uri) {
        this.uri = uri;
        this.key = code + ":" + uri;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCategory(String category) {
        this.category = category;
        // The key becomes the category alone and drops the code. Whichever setter runs last
        // decides the key.
        this.key = category;
    }

    /** Whether the fault has expired. */
    public boolean isExpired() {
        return expires.isBefore(new LocalDateTime());
    }
}
