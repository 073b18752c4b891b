/*
 * Checks that each reading setting reaches the page open in the main screen, and that the
 * font-name reader copes with fonts, other files and missing files. Each settings change recreates
 * the main screen, so pane looks up the fragment on Device.current(main) and page waits for the
 * recreated pane to load a full page before the test reads it.
 */
package info.fenrivio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import info.fenrivio.mobile.activities.InfobaseFragment;
import info.fenrivio.mobile.activities.PreferencesActivity;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.util.TTFAnalyzer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends ServedTest {
    /** The page the main screen's top pane shows once the recreated screen has loaded it. */
    private static String page(Activity main) {
        // Each part may be missing for a while as the screen is rebuilt: the fragment, its
        // WebView, a first load, then a page with a body.
        Device.idleUntil(() -> pane(main) != null && pane(main).getWebView() != null
                && shadowOf(pane(main).getWebView()).getLastLoadDataWithBaseURL() != null
                && shadowOf(pane(main).getWebView()).getLastLoadDataWithBaseURL().data.contains("<body"));
        return shadowOf(pane(main).getWebView()).getLastLoadDataWithBaseURL().data;
    }

    private static InfobaseFragment pane(Activity main) {
        // Device.current is used because a settings change replaces the main activity the test
        // holds.
        return (InfobaseFragment) ((AppCompatActivity) Device.current(main)).getSupportFragmentManager().findFragmentById(R.id.topFragment);
    }

    @Test
    public void eachSettingChangesTheOpenPage() {
        Activity main = Reader.open("KJV");
        // Before any change the page uses the light stylesheet.
        assertTrue(page(main).contains("web/css/light.css"));
        main.findViewById(R.id.tb_action_settings).performClick();
        PreferenceActivity settings = (PreferenceActivity) Device.next(main);
        assertTrue(settings instanceof PreferencesActivity);

        // Each change recreates the main screen, whose new page shows it.
        ((CheckBoxPreference) settings.findPreference("pref_night_mode")).setChecked(true);
        // Idling runs the work the change queued, which rebuilds the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(main).contains("web/css/dark.css"));
        assertEquals(Color.parseColor("#282828"), shadowOf(pane(main).getWebView()).getBackgroundColor());

        ((ListPreference) settings.findPreference("pref_text_size")).setValue("24");
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the rebuilt pane before its WebView's font size is read.
        page(main);
        assertEquals(24, pane(main).getWebView().getSettings().getDefaultFontSize());

        // The font setting lists the device's fonts by name; the one picked is saved as its path.
        settings.getPreferenceScreen().onItemClick(null, null, 2, 0);
        // Position 2 on the settings screen opens the font dialog, which lists fonts by the names
        // TTFAnalyzer reads.
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, fonts.getAdapter().getCount());
        assertEquals("DejaVu Sans", fonts.getAdapter().getItem(0));
        assertEquals("DejaVu Serif", fonts.getAdapter().getItem(1));
        fonts.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen font is saved as its file path, which the page's font-face rule then loads.
        assertTrue(page(main).contains("@font-face { font-family: 'hubfont'; src: url('file:///system/fonts/DejaVuSerif.ttf');"));
    }

    @Test
    public void ttfAnalyzerReadsAFontsFamilyNameAndNothingFromOtherFiles() throws Exception {
        TTFAnalyzer analyzer = new TTFAnalyzer();
        assertEquals("DejaVu Sans", analyzer.getTtfFontName("/system/fonts/DejaVuSans.ttf"));
        // A file that is not a font gives null, as does a missing path.
        assertNull(analyzer.getTtfFontName(new File("pom.xml").getAbsolutePath()));
        assertNull(analyzer.getTtfFontName("/system/fonts/missing.ttf"));
    }
}
