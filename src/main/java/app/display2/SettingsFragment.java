package app.display2;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.app.dmplayer.R;

/*
 * The player's settings screen.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * The fragment needs a public no-argument constructor to re-create it after a configuration
     * change.
     */
    public SettingsFragment() {
    }

    /**
     * The int argument is not used; this builds the same fragment as the no-argument constructor.
     */
    public SettingsFragment(int ignored) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
