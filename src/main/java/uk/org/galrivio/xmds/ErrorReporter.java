package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.LocalDateTime;

import app.storage.DatabaseHelper;
import logging.LogMessage;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;

/**
 * Collects what the player reports to the CMS: log messages, kept in the database's log table until a
 * collection sends them, and faults, kept by key until they expire.
 */
public final class ErrorReporter {
    private static final int MAX_PENDING = 500;
    private static volatile ErrorReporter instance;

    public final Map<String, LogEntry> faults = new ConcurrentHashMap<>();
    public Context context;

    /**
     * Created on first use under the class lock. context stays null until init runs.
     */
    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public static void init(Context context) {
        // Only the application context is kept, so this static instance holds no activity.
        getInstance().context = context.getApplicationContext();
    }

    /** Logs the message and, when {@code submit} is set, keeps it for the CMS (audit only at audit or debug level). */
    public static void report(LogMessage message, boolean submit) {
        if (LogMessage.ERROR.equals(message.category)) {
            LogManager.getLogger(message.method).error(message.message);
        } else {
            LogManager.getLogger(message.method).info(message.message);
        }
        // Every message reaches the Android log above. Unsubmitted ones stop here, and so do audit
        // messages unless the level is audit or debug.
        if (!submit || (LogMessage.AUDIT.equals(message.category) && !PlayerSettings.isAuditOrDebugLogging())) {
            return;
        }
        try {
            ContentValues row = new ContentValues();
            row.put("date", PlayerSettings.dateTimeFormat.print(message.date));
            row.put("category", message.category);
            row.put("method", message.method);
            row.put("message", message.message);
            row.put("eventType", message.eventType);
            row.put("alertType", message.alertType);
            row.put("refId", message.refId);
            SQLiteDatabase database = DatabaseHelper.getInstance(getInstance().context).getDatabase();
            // After the insert, only the newest MAX_PENDING ids stay. With the highest id at 1200,
            // ids up to 700 are deleted.
            database.insert("log", null, row);
            // The oldest go once more than MAX_PENDING wait
            database.delete("log", "id <= (SELECT MAX(id) FROM log) - ?", new String[]{String.valueOf(MAX_PENDING)});
        } catch (Exception e) {
            // Failures are only logged and never thrown, so reporting cannot break the caller.
            LogManager.getLogger("ErrorReporter").error("Unable to keep the message for the CMS: %s", e.getMessage());
        }
    }

    public static void report(LogEntry entry) {
        LogManager.getLogger("ErrorReporter").warn("fault %d: %s", entry.code, entry.reason);
        // A fault under an existing key replaces it, expiry included.
        getInstance().faults.put(entry.key, entry);
    }

    /** A fault under the given key that expires after {@code seconds}. */
    public static void report(String key, int code, int seconds, String reason) {
        LogEntry entry = new LogEntry(code, reason, new LocalDateTime().plusSeconds(seconds), 0, 0, 0);
        // The given key replaces the code the constructor used as the key.
        entry.setKey(key);
        report(entry);
    }

    public static void clear() {
        getInstance().faults.clear();
    }
}
