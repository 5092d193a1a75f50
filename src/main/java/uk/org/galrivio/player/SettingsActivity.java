/*
 * Shows the settings fragment and listens to the default shared preferences while it lives. A
 * change to the storage location reloads PlayerSettings at once; any other change only sets a
 * flag, and onStop then reloads PlayerSettings once for all those edits.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.display2.SettingsFragment;

import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Activity that shows the settings fragment and reloads the settings when they change.
 */
public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/** Used to indicate that settings have changed */
	public boolean settingsChanged = false;
	
	/** Called when the activity is first created. */
    @Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Paired with the unregister in onDestroy, so the listener stays on for the whole life of
		// the activity.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

		// Display the fragment as the main content.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(0)).commit();

		Xibo.notifyActive();
    }
    
    @Override
    public final void onPause() {
    	Xibo.current = null;
		super.onPause();
    }
    
	@Override
	public final void onStart() {
		// Starts each visible period clean, so onStop reloads only for edits made since then.
		settingsChanged = false;
		super.onStart();
	}
	
	@Override
	public final void onStop() {
		if (settingsChanged) {
			// Five edits in one visit still cause a single reload here.
			PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
			settingsChanged = false;
		}
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The return skips the flag, so this key alone does not cause a second reload in onStop.
		if ("externalStorageLocation".equals(key)) {
			PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
			return;
		}
		settingsChanged = true;
	}
}
