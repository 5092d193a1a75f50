package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the player's database while it is open; the player closes it when it goes.
 */
public final class DatabaseHelper {
    private static DatabaseHelper instance;

    public SQLiteDatabase database;

    private DatabaseHelper() {
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }
}
