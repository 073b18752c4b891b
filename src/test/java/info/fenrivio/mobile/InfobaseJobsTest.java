/*
 * Robolectric tests that drive installing, refreshing, downloading, cancelling and update checks
 * for infobases through the picker screen, against a local update server that Device.serve builds
 * from a copy of stubs/data. Each test gets its own temporary copy of that data, so edits such as
 * raising a revision touch only that copy, and the copy is deleted afterwards. For failure cases
 * serveBare sets the hub.rootUrl property to a second, bare HTTP server that returns a fixed
 * status and a zero-filled body, optionally held back by a latch. The tests then check picker row
 * statuses, toasts, dialogs, services and what InfobaseManager and the DAOs report.
 */
package info.fenrivio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import info.fenrivio.mobile.activities.BibleFragment;
import info.fenrivio.mobile.activities.MessageFragment;
import info.fenrivio.mobile.database.AvailableInfobaseDao;
import info.fenrivio.mobile.database.LanguageDao;
import info.fenrivio.mobile.exceptions.JnInformationNotFoundException;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.services.CheckForUpdatesService;
import info.fenrivio.mobile.services.InfobaseInstaller;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.stubs.UpdateServer;
import info.fenrivio.mobile.util.InfobaseAvailabilityStatus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfobaseJobsTest {
    /**
     * Per-test copy of stubs/data that the update server reads; tests rewrite listing files here
     * before or after starting the app.
     */
    private File data;
    /**
     * Started in serve and stopped in stop, so every test has it, even those that then switch to
     * the bare server.
     */
    private UpdateServer server;
    /**
     * Null unless a test calls serveBare, which is why stop checks it before stopping.
     */
    private HttpServer bare;

    @Before
    public void serve() throws Exception {
        // A fresh temporary directory per test keeps a raised revision or edited minAppVersion
        // from leaking into later tests.
        data = Files.createTempDirectory("data").toFile();
        FileUtils.copyDirectory(new File("stubs/data"), data);
        server = Device.serve(data);
    }

    @After
    public void stop() {
        server.stop();
        // Zero delay stops the bare server at once, even if a handler is still blocked waiting on
        // its latch.
        if (bare != null) bare.stop(0);
        FileUtils.deleteQuietly(data);
    }

    /**
     * Reads texts through the application's resources, so expected toasts and dialog messages
     * follow whatever the resource files say.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Fragment topPane(Activity main) {
        return ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.topFragment);
    }

    /**
     * Replaces every "revision: 1" in the copied file with "revision: 2"; for example,
     * KJV.bible.txt then lists KJV at revision 2 while the installed copy stays at 1, so a refresh
     * shows UPDATED. If the text is absent the file is rewritten unchanged.
     */
    private void raiseRevision(String file) throws IOException {
        File source = new File(data, file);
        FileUtils.writeStringToFile(source, FileUtils.readFileToString(source, StandardCharsets.UTF_8)
                .replace("revision: 1", "revision: 2"), StandardCharsets.UTF_8);
    }

    /**
     * Points the app at a server that answers every request with this status, no headers and a body
     * that ends after its first 1000 bytes unless release lets the rest follow.
     */
    private void serveBare(int status, CountDownLatch release) throws IOException {
        // Port 0 lets the operating system choose a free port, which is read back when setting
        // hub.rootUrl.
        bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            // Zero-filled body whose full 100000-byte length is declared to the client, even when
            // fewer bytes are sent.
            byte[] body = new byte[100000];
            // Only the latch-held case gets a download file name; with a null release the client
            // sees a 200 download without Content-Disposition.
            if (release != null) exchange.getResponseHeaders().add("Content-Disposition", "Attachment; Filename=KJV.zip");
            // HEAD replies declare -1, which in HttpServer means no body; other methods declare
            // the full 100000 bytes.
            exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, 1000);
                    out.flush();
                    // With a null release this throws NullPointerException, which the catch
                    // absorbs, so the reply stops after 1000 of the 100000 declared bytes. With a
                    // latch, the thread waits here until the test counts it down.
                    release.await();
                    // Sends the remaining 99000 bytes only after release; if the client has
                    // already closed the connection, the IOException ends the write quietly.
                    out.write(body, 1000, body.length - 1000);
                } catch (InterruptedException | NullPointerException | IOException e) {
                    // the client went away
                }
            }
            // Closing the exchange ends the reply whether the body was finished, cut short or
            // never sent.
            exchange.close();
        });
        bare.start();
        // The app reads the hub root from this system property, so later requests reach the bare
        // server on its bound port.
        System.setProperty("hub.rootUrl", "http://127.0.0.1:" + bare.getAddress().getPort());
    }

    @Test
    public void installedInfobasesAreCurrentOpenInTheirPaneAndAreRecentlyUsed() throws Exception {
        // Reader.start gives the main screen first and the infobase picker second.
        Activity[] screens = Reader.start();
        Activity main = screens[0], picker = screens[1];
        Reader.install(picker, "KJV");
        Reader.install(picker, "MSG");
        assertEquals(InfobaseAvailabilityStatus.CURRENT, Reader.row(picker, "KJV").getStatus());
        assertEquals(InfobaseAvailabilityStatus.CURRENT, Reader.row(picker, "MSG").getStatus());

        Reader.tap(picker, "KJV");
        // Returns from the picker to the main screen, where the tapped infobase is now open in the
        // top pane.
        Device.back(picker, main);
        assertTrue(topPane(main) instanceof BibleFragment);

        // The pane's infobase title opens the picker again, which now starts with what was used.
        main.findViewById(R.id.infobaseView).performClick();
        // Device.next returns the screen started from main, here the picker opened by the title.
        picker = Device.next(main);
        // Group 0 of the picker's expandable list is the recently used group, because KJV has just
        // been opened.
        assertEquals(string(R.string.recently_used),
                ((android.widget.ExpandableListView) picker.findViewById(R.id.listView)).getExpandableListAdapter().getGroup(0));
        Reader.tap(picker, "MSG");
        Device.back(picker, main);
        assertTrue(topPane(main) instanceof MessageFragment);

        // The language code comes from the installed infobase; an unknown code raises
        // JnInformationNotFoundException rather than returning null.
        assertEquals("en", InfobaseManager.getInstance(main).getLanguageCode("KJV"));
        assertThrows(JnInformationNotFoundException.class, () -> InfobaseManager.getInstance(main).getLanguageCode("NONE"));
    }

    @Test
    public void lookingUpInfobasesAndLanguagesLeavesNoCursorOpen() throws Exception {
        Activity picker = Reader.start()[1];
        Reader.install(picker, "KJV");
        // Each cursor, cursor window and database connection left open keeps its close guard open.
        int open = ShadowCloseGuard.getErrors().size();
        InfobaseManager.getInstance(picker).getInfobaseVo("KJV");
        new AvailableInfobaseDao(picker).findByCode("KJV");
        new LanguageDao(picker).isRightToLeft("en");
        // An unchanged count means none of the three lookups added a close-guard error.
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void refreshShowsAHigherRevisionAsUpdatedAndUpdatingMakesItCurrent() throws Exception {
        Activity picker = Reader.start()[1];
        Reader.install(picker, "KJV");
        // Raising the revision after the install leaves the installed copy at 1 while the server
        // now lists 2.
        raiseRevision("KJV.bible.txt");

        shadowOf(picker).clickMenuItem(R.id.menu_refresh);
        // Checked before idling, so the starting toast must appear synchronously on the menu
        // click.
        assertEquals(string(R.string.infobase_refresh_starting), ShadowToast.getTextOfLatestToast());
        Device.idleUntil(() -> string(R.string.infobase_refresh_success).equals(ShadowToast.getTextOfLatestToast()));
        // The installed revision is lower than the listed one, so the row reads UPDATED rather
        // than CURRENT.
        assertEquals(InfobaseAvailabilityStatus.UPDATED, Reader.row(picker, "KJV").getStatus());

        Reader.download(picker, "KJV");
        assertEquals(InfobaseAvailabilityStatus.CURRENT, Reader.row(picker, "KJV").getStatus());
        // The download replaced the installed copy with the served revision 2.
        assertEquals(2, InfobaseManager.getInstance(picker).getInfobaseVo("KJV").getRevision());
    }

    @Test
    public void aRefreshThatGetsAnHttpErrorSaysItFailed() throws Exception {
        Activity picker = Reader.start()[1];
        // Every request, including the list request, now gets status 500 from the bare server.
        serveBare(500, null);
        shadowOf(picker).clickMenuItem(R.id.menu_refresh);
        Device.idleUntil(() -> string(R.string.infobase_refresh_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed refresh leaves the list as it was, so KJV still shows as not installed.
        assertEquals(InfobaseAvailabilityStatus.NEW, Reader.row(picker, "KJV").getStatus());
    }

    @Test
    public void aRefreshWhoseListIsCutShortSaysItFailed() throws Exception {
        Activity picker = Reader.start()[1];
        // Status 200, but the body ends after 1000 of its declared 100000 bytes, so the list
        // cannot be read in full.
        serveBare(200, null);
        shadowOf(picker).clickMenuItem(R.id.menu_refresh);
        Device.idleUntil(() -> string(R.string.infobase_refresh_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(InfobaseAvailabilityStatus.NEW, Reader.row(picker, "KJV").getStatus());
    }

    @Test
    public void aDownloadWithoutContentDispositionEndsInTheDownloadError() throws Exception {
        Activity picker = Reader.start()[1];
        serveBare(200, null);
        // The download gets a 200 reply with no Content-Disposition header, and it ends in the
        // error dialog checked below.
        Reader.install(picker, "KJV");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.error_downloading_infobase), shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
        assertEquals(InfobaseAvailabilityStatus.NEW, Reader.row(picker, "KJV").getStatus());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheInstall() throws Exception {
        Activity picker = Reader.start()[1];
        // The latch holds back all but the first 1000 bytes, keeping the download in progress
        // while the test cancels it.
        CountDownLatch release = new CountDownLatch(1);
        serveBare(200, release);
        Reader.tap(picker, "KJV");
        // Confirming the install dialog shows the progress dialog that is cancelled below.
        Reader.press(DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        // Runs the installer service that the confirmation queued, so the download actually starts
        // inside the test.
        Service installer = Device.startService(InfobaseInstaller.class);
        // The cancel happens only once the dialog's maximum has risen above 1, while the server
        // still holds back the rest of the body.
        Device.idleUntil(() -> progress.getMax() > 1);
        progress.cancel();
        // Runs the cancel callbacks on the main looper before the server is allowed to send the
        // rest of the body.
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the server thread finish or fail its write instead of blocking
        // until the test ends.
        release.countDown();
        // Waits until the installer has stopped itself after the cancel.
        Device.idleUntil(() -> shadowOf(installer).isStoppedBySelf());
        assertFalse(progress.isShowing());

        assertEquals(InfobaseAvailabilityStatus.NEW, Reader.row(picker, "KJV").getStatus());
        // No InfobaseVo exists for KJV, so the cancelled install left nothing installed.
        assertNull(InfobaseManager.getInstance(picker).getInfobaseVo("KJV"));
    }

    @Test
    public void anInfobaseThatNeedsANewerAppAsksForTheUpdateInstead() throws Exception {
        // Rewrites the MSG listing from minAppVersion 8 to 53 before the app starts, so the picker
        // sees that requirement from the first list.
        File source = new File(data, "MSG.messages.txt");
        FileUtils.writeStringToFile(source, FileUtils.readFileToString(source, StandardCharsets.UTF_8)
                .replace("minAppVersion: 8", "minAppVersion: 53"), StandardCharsets.UTF_8);
        Activity picker = Reader.start()[1];
        Reader.tap(picker, "MSG");
        Reader.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(string(R.string.new_update_available_message),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // No service was started, so the install never began; the update prompt was shown in its
        // place.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theHourlyCheckScheduledAtTheStartRefreshesTheLists() throws Exception {
        Activity splash = Device.launch();
        // Waits until the splash screen starts its next screen; the alarm is checked only after
        // that point.
        Device.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) splash.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        // The alarm's PendingIntent targets CheckForUpdatesService.
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CheckForUpdatesService.class.getName(), check.getComponent().getClassName());

        raiseRevision("KJV.bible.txt");
        // Fires the alarm by hand, then runs the service it started.
        alarm.operation.send();
        Device.runService(CheckForUpdatesService.class);
        // The list stored by AvailableInfobaseDao now has revision 2 for KJV, with no picker
        // screen involved.
        assertEquals(2, new AvailableInfobaseDao(splash).findByCode("KJV").getRevision());
    }

    @Test
    public void threeRefreshPressesWithinASecondShareTheZippedLog() throws Exception {
        Activity picker = Reader.start()[1];
        // Three clicks with no idling in between, so all three happen at the same clock time.
        for (int i = 0; i < 3; i++) {
            shadowOf(picker).clickMenuItem(R.id.menu_refresh);
        }
        // Advances the main looper by one second after the three clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        File logs = new File(picker.getFilesDir(), "logs");
        // Waits until logcat.txt has been written with some content.
        Device.idleUntil(() -> new File(logs, "logcat.txt").length() > 0);
        // Advances the clock another 1200 ms after the log is written, before checking for the
        // share chooser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        Intent chooser = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a content URI for logcat.zip under the logs path of the app's file
        // provider.
        assertEquals("content://info.fenrivio.mobile.fileprovider/logs/logcat.zip",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        try (ZipFile zip = new ZipFile(new File(logs, "logcat.zip"))) {
            // The zip holds a non-empty logcat.txt entry.
            assertTrue(zip.getEntry("logcat.txt").getSize() > 0);
        }
        // Sharing the log leaves the picker open.
        assertFalse(picker.isFinishing());
    }
}
