// The app's start on this machine: Robolectric is the device. It serves the update-server stand-in
// on 127.0.0.1, starts the launcher activity, follows the activities the app starts, prints the
// texts on each screen and writes a screenshot of the last one to target/start.png.
package info.fenrivio.mobile.stubs;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        UpdateServer server = Device.serve(new File("stubs/data"));
        try {
            Activity splash = Device.launch();
            show(splash);
            Activity main = Device.next(splash);
            show(main);
            // On a fresh install the main screen asks for an infobase: the picker.
            Activity picker = Device.next(main);
            show(picker);
            Device.screenshot(picker, new File("target/start.png"));
            System.out.println("screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.print(Device.screenText(activity));
    }
}
