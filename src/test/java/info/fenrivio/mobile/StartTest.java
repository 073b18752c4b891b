/*
 * Checks the first launch on a fresh install: the splash screen leads to the main screen, which
 * starts the infobase picker. The picker lists the server's two sample infobases under one
 * language group, each marked NEW since nothing is installed yet.
 */
package info.fenrivio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import info.fenrivio.mobile.activities.MainActivity;
import info.fenrivio.mobile.activities.OpenInfobaseActivity;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.util.InfobaseAvailabilityStatus;
import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;


import org.junit.Test;

public class StartTest extends ServedTest {
    @Test
    public void freshInstallGoesFromSplashToMainToThePickerListingTheServersInfobases() {
        // Device.launch returns the splash screen; next follows the activity it starts.
        Activity main = Device.next(Device.launch());
        assertTrue(main instanceof MainActivity);
        Activity picker = Device.next(main);
        assertTrue(picker instanceof OpenInfobaseActivity);

        ExpandableListAdapter adapter = ((ExpandableListView) picker.findViewById(R.id.listView)).getExpandableListAdapter();
        // A single group, English, holding both infobases.
        assertEquals(1, adapter.getGroupCount());
        assertEquals("English", adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(0));
        for (int i = 0; i < 2; i++) {
            assertEquals(InfobaseAvailabilityStatus.NEW, ((AvailableInfobaseVo) adapter.getChild(0, i)).getStatus());
        }
    }
}
