/*
 * Wraps the app's default SharedPreferences to keep one setting, where data is stored, as "E" for
 * external or "I" for internal storage.
 */
package info.fenrivio.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class HubPreferences {
    /**
     * Points at the internal value, so an unset preference reads as internal storage.
     */
    public static final String STORAGE_LOCATION_DEFAULT = HubPreferences.STORAGE_LOCATION_INTERNAL_VALUE;
    public static final String STORAGE_LOCATION_EXTERNAL_VALUE = "E";
    public static final String STORAGE_LOCATION_INTERNAL_VALUE = "I";

    private static final String STORAGE_LOCATION = "pref_storage_location";

    private SharedPreferences pref;

    public HubPreferences(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean useExternalStorage() {
        String location = this.pref.getString(STORAGE_LOCATION, STORAGE_LOCATION_DEFAULT);
        // Only an exact "E" counts as external, and any other stored string reads as internal.
        return STORAGE_LOCATION_EXTERNAL_VALUE.equals(location);
    }

    public void setUseExternalStorageLocation(boolean value) {
        String location = value ? STORAGE_LOCATION_EXTERNAL_VALUE : STORAGE_LOCATION_INTERNAL_VALUE;
        SharedPreferences.Editor ed = this.pref.edit();
        ed.putString(STORAGE_LOCATION, location);
        // commit writes synchronously and blocks until the value is stored.
        ed.commit();
    }
}
