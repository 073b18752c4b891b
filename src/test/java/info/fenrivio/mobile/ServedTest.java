package info.fenrivio.mobile;

import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.stubs.UpdateServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test as a fresh install of the app on the device, with the update-server stand-in
 * serving the samples in stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedTest {
    private UpdateServer server;

    @Before
    public void serve() throws Exception {
        server = Device.serve(new File("stubs/data"));
    }

    @After
    public void stop() {
        server.stop();
    }
}
