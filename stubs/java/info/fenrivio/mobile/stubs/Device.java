// Stand-in for the device's part in running the app under Robolectric: it points the app at the
// update-server stand-in, starts the launcher, runs the main looper and background work, starts the
// activities and services the app asks for, and reads what the screen shows.
package info.fenrivio.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.fenrivio.mobile.database.ResumeMarkerHelper;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.datastore.BibleCrossReferencesDataStoreServices;
import info.fenrivio.mobile.util.datastore.BibleDataStoreServices;
import info.fenrivio.mobile.util.datastore.MessageCrossReferencesDataStoreServices;
import info.fenrivio.mobile.util.datastore.MessageDataStoreServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Device {

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();

    private Device() {
    }

    /**
     * Starts the update-server stand-in on the sources in dataDir and points the app at it. Each
     * Robolectric test is a fresh install, so the app's process-wide state starts fresh too.
     */
    public static UpdateServer serve(File dataDir) throws IOException {
        newProcess();
        UpdateServer server = new UpdateServer(dataDir);
        System.setProperty("hub.rootUrl", "http://127.0.0.1:" + server.start());
        return server;
    }

    /**
     * A new process for the app: lets an earlier test's app finish its background work, then
     * clears what a new process would not have: the app's singletons that hold state.
     */
    public static void newProcess() {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        try {
            drained.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            for (Field singleton : new Field[] {InfobaseManager.class.getDeclaredField("sInstance"),
                    ResumeMarkerHelper.class.getDeclaredField("instance")}) {
                singleton.setAccessible(true);
                singleton.set(null, null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        controllers.clear();
        BibleDataStoreServices.getInstance().init();
        MessageDataStoreServices.getInstance().init();
        BibleCrossReferencesDataStoreServices.getInstance().init();
        MessageCrossReferencesDataStoreServices.getInstance().init();
    }

    /** Runs the main looper, its clock and the background threads until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the device waited 30 s in vain");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the app as the launcher does. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the activity an intent names, up to its first frame. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The instance that stands now where this activity was started: a recreate replaces it. */
    public static Activity current(Activity started) {
        return controllers.get(started).get();
    }

    /** Waits for the next activity that one asks to start, and starts it. */
    public static Activity next(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Hands a finished activity's result back to the one that started it with this intent. */
    public static void back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next service one asked to start; an IntentService works on its own thread. */
    public static Service startService(Class<? extends Service> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** Runs the next service one asked to start until it stops itself, then delivers what it sent. */
    public static void runService(Class<? extends Service> cls) {
        Service service = startService(cls);
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views, one a line, top to bottom. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file; needs Robolectric's native graphics. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
