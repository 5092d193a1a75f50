package app.display2;

import java.util.HashMap;

/**
 * Holds the data that data connectors hand to the player, by source name.
 */
public final class LocalDataManager {
	private static LocalDataManager instance;

	public final HashMap<String, TextHolder> data = new HashMap<>();

	/**
	 * Created on first use; synchronized so that concurrent first callers still share one
	 * instance.
	 */
	public static synchronized LocalDataManager getInstance() {
		if (instance == null) {
			instance = new LocalDataManager();
		}
		return instance;
	}
}
