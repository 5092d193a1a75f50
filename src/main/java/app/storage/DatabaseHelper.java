package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the player's database while it is open; the player closes it when it goes. Its log table
 * keeps the log messages for the CMS until SubmitLog has them.
 */
public final class DatabaseHelper {
    private static DatabaseHelper instance;

    public final Context context;
    public SQLiteDatabase database;

    private DatabaseHelper(Context context) {
        // The application context is kept so that this singleton never keeps an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot create two instances; after the first call, the context
     * argument is ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * The database, opened (with its table made) when it is not open.
     */
    public synchronized SQLiteDatabase getDatabase() {
        // This also reopens a database that the player closed earlier, so callers should fetch it
        // again rather than keep the old reference.
        if (database == null || !database.isOpen()) {
            database = context.openOrCreateDatabase("player.db", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT,"
                    + " category TEXT, method TEXT, message TEXT, eventType TEXT, alertType TEXT, refId TEXT)");
        }
        return database;
    }
}
