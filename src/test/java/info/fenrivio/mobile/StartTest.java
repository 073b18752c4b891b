package info.fenrivio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import info.fenrivio.mobile.activities.MainActivity;
import info.fenrivio.mobile.activities.OpenInfobaseActivity;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.stubs.UpdateServer;
import info.fenrivio.mobile.util.InfobaseAvailabilityStatus;
import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private UpdateServer server;

    @Before
    public void serve() throws Exception {
        server = Device.serve(new File("stubs/data"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void freshInstallGoesFromSplashToMainToThePickerListingTheServersInfobases() {
        Activity main = Device.next(Device.launch());
        assertTrue(main instanceof MainActivity);
        Activity picker = Device.next(main);
        assertTrue(picker instanceof OpenInfobaseActivity);

        ExpandableListAdapter adapter = ((ExpandableListView) picker.findViewById(R.id.listView)).getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals("English", adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(0));
        for (int i = 0; i < 2; i++) {
            assertEquals(InfobaseAvailabilityStatus.NEW, ((AvailableInfobaseVo) adapter.getChild(0, i)).getStatus());
        }
    }
}
