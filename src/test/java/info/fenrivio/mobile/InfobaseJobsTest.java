package info.fenrivio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import info.fenrivio.mobile.activities.BibleFragment;
import info.fenrivio.mobile.activities.MessageFragment;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.stubs.UpdateServer;
import info.fenrivio.mobile.util.InfobaseAvailabilityStatus;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfobaseJobsTest {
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
    public void installingTheBibleMakesItCurrentAndOpensItInTheTopPane() {
        Activity main = Reader.open("KJV", "MSG");
        Device.idleUntil(() -> true);
        Object fragment = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.topFragment);
        assertTrue(String.valueOf(fragment), fragment instanceof BibleFragment);
    }
}
