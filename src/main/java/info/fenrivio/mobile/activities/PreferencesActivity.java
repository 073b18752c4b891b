package info.fenrivio.mobile.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import info.fenrivio.mobile.R;

/**
 * The settings screen: night mode, text size and font. The values land in the default shared
 * preferences, where UiHelper reads them.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
