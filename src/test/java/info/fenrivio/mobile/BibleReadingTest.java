/*
 * Robolectric tests of the Bible reader on the KJV infobase, driven as a user would: they tap
 * views, feed touch events to the WebView, call its JavaScript interface directly, then inspect
 * the last HTML the WebView was given. page waits for a loaded chapter, fling swipes, openNav and
 * pick drive the navigator, and actions and press work the text-actions dialog. restart starts a
 * new process, so position, highlights and bookmarks seen after it were saved, not merely kept in
 * memory.
 */
package info.fenrivio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;

import info.fenrivio.mobile.activities.BibleFragment;
import info.fenrivio.mobile.database.BibleHighlightDao;
import info.fenrivio.mobile.dialogs.TextActionsDialog;
import info.fenrivio.mobile.infobase.BibleInfobase;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.util.BiblePosition;
import info.fenrivio.mobile.util.HubResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BibleReadingTest extends ServedTest {
    @Test
    public void readsGenesis1AndAfterARestartResumesAtTheSavedChapterVerseAndOffset() {
        // Genesis 1 is the first page shown; its onload scrolls to verse id 1 at offset 0.
        Activity main = Reader.open("KJV");
        String html = page(main);
        assertTrue(Device.screenText(main).startsWith("Genesis 1\nKJV"));
        assertTrue(html.contains("<span class='verse-number'>1</span> <span id=\"h1\"><span id=\"s1\" class=\"selectable\""
                + " onclick=\"onSelectVerse(this,1)\"><span class='content'>In the beginning God created"));
        assertTrue(html.contains("onClickXref('1')\">(2)</div>"));
        assertTrue(html.contains("<p class=\"bible-copyright\">King James Version (Authorized Version, 1611). Public domain.<br/>"));
        assertTrue(html.contains("onload=\"scrollToVerseId(1,0)\""));

        // A leftward fling of 300 pixels moves to the next chapter, Genesis 2.
        fling(main, -300);
        page(main);
        // Reports a scroll position the way the page's script would; the 36 and 40 passed here are
        // the pair that comes back in scrollToVerseId after the restart.
        android(main).topVerse(5, 36, 40);

        Activity again = restart();
        html = page(again);
        assertTrue(Device.screenText(again).startsWith("Genesis 2\n"));
        assertTrue(html.contains("<span class='verse-number'>1-3</span>"));
        assertTrue(html.contains("onload=\"scrollToVerseId(36,40)\""));
    }

    @Test
    public void navigatorPicksBookChapterVerseAndAcceptReturnsVerseOneOfTheShownChapter() {
        Activity main = Reader.open("KJV");
        page(main);
        Activity nav = openNav(main);
        assertTrue(Device.screenText(nav).contains("Genesis 1 (KJV)"));
        assertTrue(Reader.readable(nav, R.id.bibleReference));
        // Positions are zero-based: list item 1 is the second book, Psalms, and grid item 22 is
        // chapter 23.
        pick(nav, android.R.id.list, 1);
        assertTrue(Device.screenText(nav).contains("Psalms 1 (KJV)"));
        pick(nav, R.id.gridView, 22);
        assertTrue(Device.screenText(nav).contains("Psalms 23 (KJV)"));
        // Grid item 3 is verse 4, which the page scrolls to as verse id 14240.
        pick(nav, R.id.gridView, 3);
        Device.back(nav, main);
        String html = page(main);
        assertTrue(Device.screenText(main).startsWith("Psalms 23\n"));
        assertTrue(html.contains("The LORD is my shepherd"));
        assertTrue(html.contains("onload=\"scrollToVerseId(14240,0)\""));

        nav = openNav(main);
        assertTrue(Device.screenText(nav).contains("Psalms 23 (KJV)"));
        // Accept without picking a verse goes to verse 1 of the shown chapter, id 14237, three
        // below the verse 4 picked before.
        nav.findViewById(R.id.tb_accept).performClick();
        Device.back(nav, main);
        assertTrue(page(main).contains("onload=\"scrollToVerseId(14237,0)\""));

        nav = openNav(main);
        // Picks Psalms 3; for this chapter the page shows the not-available heading instead of
        // verses.
        pick(nav, android.R.id.list, 1);
        pick(nav, R.id.gridView, 2);
        pick(nav, R.id.gridView, 0);
        Device.back(nav, main);
        assertTrue(page(main).contains("<h2>This chapter is not available in this Bible.</h2>"));
    }

    @Test
    public void flingsMoveToTheNextAndPreviousChapterAcrossBooks() {
        Activity main = Reader.open("KJV");
        page(main);
        // Three forward flings go Genesis 2, Genesis 3, then across the book boundary to Psalms 1;
        // page runs after each so the next fling starts from a loaded chapter.
        for (int i = 0; i < 3; i++) {
            fling(main, -300);
            page(main);
        }
        assertTrue(Device.screenText(main).startsWith("Psalms 1\n"));
        assertTrue(page(main).contains("<span class='verse-number'>1, 2</span>"));
        // A rightward fling goes back across the boundary to the last chapter of the previous
        // book.
        fling(main, 300);
        assertTrue(page(main).contains("And the LORD God called unto Adam"));
        assertTrue(Device.screenText(main).startsWith("Genesis 3\n"));
    }

    @Test
    public void flingsStopAtTheFirstChapterAndAtTheTitleCount() {
        Activity main = Reader.open("KJV");
        String first = page(main);
        // Back from the first chapter leaves the HTML equal to what was shown; since page returns
        // the last load, this also holds if the same chapter was loaded again.
        fling(main, 300);
        assertEquals(first, page(main));
        // Eight forward flings reach John 3; a ninth leaves the page unchanged.
        for (int i = 0; i < 8; i++) {
            fling(main, -300);
            page(main);
        }
        String last = page(main);
        assertTrue(Device.screenText(main).startsWith("John 3\n"));
        fling(main, -300);
        assertEquals(last, page(main));
    }

    @Test
    public void selectedVersesAreHighlightedClearedAndCopied() {
        Activity main = Reader.open("KJV");
        page(main);
        BibleFragment.WebViewInterface page = android(main);
        // Selects verses 1 and 3 through the page's JavaScript interface; true selects, false
        // deselects, and the dialog title lists them as 1:1, 3.
        page.onSelectVerse(1, true);
        page.onSelectVerse(3, true);
        assertEquals("Genesis 1:1, 3", shadowOf(actions(main)).getTitle().toString());
        press(R.id.highlight_color_2);
        assertEquals("javascript:setHighlightColor(2);", shadowOf(webView(main)).getLastLoadedUrl());
        page.onSelectVerse(4, true);
        // Verse 5 is selected then deselected, so colour 4 lands only on verse 4.
        page.onSelectVerse(5, true);
        page.onSelectVerse(5, false);
        actions(main);
        press(R.id.highlight_color_4);
        // Selecting verse 3 and choosing no colour removes its stored highlight, while verse 1
        // keeps colour 2; verse 2 was never highlighted, so its lookup is null too.
        page.onSelectVerse(3, true);
        actions(main);
        press(R.id.highlight_color_none);
        assertNull(new BibleHighlightDao(main).find("KJV", 1, 3));
        assertNull(new BibleHighlightDao(main).find("KJV", 1, 2));

        // Selected out of order, the verses still come out sorted in the copied title and text,
        // with CRLF line breaks between header and verses.
        page.onSelectVerse(4, true);
        page.onSelectVerse(1, true);
        actions(main);
        press(R.id.copy);
        ClipData.Item clip = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0);
        assertEquals("Genesis 1:1, 4\r\n\r\n1 In the beginning God created the heaven and the earth.\r\n"
                + "4 And God saw the light, that it was good: and God divided the light from the darkness.", clip.getText().toString());
        assertTrue(clip.getHtmlText().contains("<p><b>Genesis 1:1, 4</b></p>\r\n\r\n<p><span class='verse-number'>1</span> In the beginning"));
        assertEquals("javascript:deselectVerses();", shadowOf(webView(main)).getLastLoadedUrl());

        // After a restart the saved colours are rendered into the HTML: highlight classes on
        // verses 1 and 4, none on 3 and 5.
        String html = page(restart());
        assertTrue(html.contains("<span id=\"h1\" class=\"highlight2\">"));
        assertTrue(html.contains("<span id=\"h3\"><span"));
        assertTrue(html.contains("<span id=\"h4\" class=\"highlight4\">"));
        assertTrue(html.contains("<span id=\"h5\"><span"));
    }

    @Test
    public void actionsWithNothingSelectedOnlyAskToSelectFirst() {
        Activity main = Reader.open("KJV");
        page(main);
        // Selecting and deselecting verse 2 leaves an empty selection, so the actions button only
        // shows a toast and opens no actions dialog.
        android(main).onSelectVerse(2, true);
        android(main).onSelectVerse(2, false);
        main.findViewById(R.id.tb_action_actions).performClick();
        assertEquals("Select one or more verses first.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TextActionsDialog);
    }

    @Test
    public void bookmarksAreListedOpenedAndDeleted() {
        Activity main = Reader.open("KJV");
        page(main);
        // Two selected verses, 5 and 3, give a single bookmark; the list below shows only Genesis
        // 1:3 for this chapter.
        android(main).onSelectVerse(5, true);
        android(main).onSelectVerse(3, true);
        actions(main);
        press(R.id.bookmark);
        fling(main, -300);
        page(main);
        android(main).onSelectVerse(4, true);
        actions(main);
        press(R.id.bookmark);

        main.findViewById(R.id.tb_action_bookmark).performClick();
        Activity marks = Device.next(main);
        assertEquals("Genesis 1:3\nAnd God said, Let there be light: and there was light.\n"
                + "Genesis 2:4\nThese are the generations of the heavens and of the earth when they were created, "
                + "in the day that the LORD God made the earth and the heavens,\n", Device.screenText(marks));
        AbsListView list = marks.findViewById(android.R.id.list);
        // A long press on the second row, Genesis 2:4, opens a menu whose first entry deletes it.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete bookmark", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Device.idleUntil(() -> true);
        assertEquals("Genesis 1:3\nAnd God said, Let there be light: and there was light.\n", Device.screenText(marks));
        // Opening the remaining bookmark returns to the reader at Genesis 1, scrolled to verse id
        // 3.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Device.back(marks, main);
        assertTrue(page(main).contains("onload=\"scrollToVerseId(3,0)\""));
        assertTrue(Device.screenText(main).startsWith("Genesis 1\n"));
    }

    @Test
    public void tableOfContentsMapsChapterIdsToBookChapterAndBack() {
        page(Reader.open("KJV"));
        BibleInfobase kjv = InfobaseManager.getInstance(RuntimeEnvironment.getApplication()).getBibleInfobase("KJV");
        // Chapter id 501 maps to book 19, chapter 23, which has 6 verses; the position starts at
        // verse 1.
        BiblePosition ps23 = kjv.biblePosition(501);
        assertEquals(19, ps23.getBookId());
        assertEquals(23, ps23.getChapter());
        assertEquals(1, ps23.getVerse());
        assertEquals(6, ps23.getNumVerses());
        assertEquals(501, kjv.chapterId(ps23));
        // Ids up to 1189 round-trip; 1190 yields a position with book 0, and Psalm 151, past the
        // 150 chapters of book 19, maps back to chapter id 1.
        assertEquals(1000, kjv.chapterId(kjv.biblePosition(1000)));
        assertEquals(1189, kjv.chapterId(kjv.biblePosition(1189)));
        assertEquals(0, kjv.biblePosition(1190).getBookId());
        assertEquals(1, kjv.chapterId(new BiblePosition(19, 151, 0)));
        assertEquals(150, kjv.getChapters(19).length);
        assertEquals(36, kjv.getVerses(43, 3).length);
    }

    @Test
    public void aFailedLoadShowsItsErrorOnlyUntilTheNextLoad() throws Exception {
        Activity main = Reader.open("KJV");
        page(main);
        File folder = HubResources.getInstance().getInfobaseFolder(main,
                InfobaseManager.getInstance(main).getInfobaseVo("KJV"));
        File away = new File(folder.getPath() + ".away");
        // Renaming the infobase folder makes the next chapter load fail, so the page has no
        // verse-block markup; after moving the folder back, the following fling loads verses
        // again, showing the error does not stick.
        assertTrue(folder.renameTo(away));
        fling(main, -300);
        assertFalse(page(main).contains("verse-block"));
        assertTrue(away.renameTo(folder));
        fling(main, -300);
        assertTrue(page(main).contains("verse-block"));
    }

    @Test
    public void aVerseLookupLeavesNoIndexFileOpen() throws Exception {
        Activity picker = Reader.start()[1];
        Reader.install(picker, "KJV");
        BibleInfobase kjv = InfobaseManager.getInstance(picker).getBibleInfobase("KJV");
        // Canonical path, because the /proc/self/fd links resolve to real paths and startsWith
        // would miss them through a symlinked folder.
        Path folder = HubResources.getInstance().getInfobaseFolder(picker,
                InfobaseManager.getInstance(picker).getInfobaseVo("KJV")).getCanonicalFile().toPath();
        // Open files in the folder are counted before and after one verse lookup; equal counts
        // mean the lookup closed what it opened.
        long open = openFiles(folder);
        assertEquals(23, kjv.findByVerseId(picker, 14240).getChapter());
        assertEquals(open, openFiles(folder));
    }

    /** How many of the process's open files lie in this folder. */
    private static long openFiles(Path folder) throws IOException {
        // Each entry in /proc/self/fd is a link to a file the process has open, so this works only
        // where Linux's /proc exists.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(folder);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; such an entry
                    // is simply not counted.
                    return false;
                }
            }).count();
        }
    }

    /** Starts the app again in a new process; returns its main screen. */
    private static Activity restart() {
        Device.newProcess();
        return Device.next(Device.launch());
    }

    private static BibleFragment bible(Activity main) {
        return (BibleFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.topFragment);
    }

    private static WebView webView(Activity main) {
        return bible(main).getWebView();
    }

    /** Waits for the chapter page and returns its HTML. */
    private static String page(Activity main) {
        WebView webView = webView(main);
        // Waits until the WebView has been given non-empty HTML through loadDataWithBaseURL; an
        // empty load counts as still loading.
        Device.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null
                && !shadowOf(webView).getLastLoadDataWithBaseURL().data.isEmpty());
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static BibleFragment.WebViewInterface android(Activity main) {
        // The object the app registered on the WebView under the name Android, the one the page's
        // script calls.
        return (BibleFragment.WebViewInterface) shadowOf(webView(main)).getJavascriptInterface("Android");
    }

    /** A horizontal fling of dx pixels over the page. */
    private static void fling(Activity main, int dx) {
        WebView webView = webView(main);
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // Down at x 400, a move halfway after 20 ms, up at 400 + dx after 40 ms; with dx -300 that
        // is 300 px left in 40 ms, which the tests treat as next chapter.
        listener.onTouch(webView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        listener.onTouch(webView, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        listener.onTouch(webView, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
    }

    /** Taps the reference title, then the navigator's Book tab (Robolectric's TabHost selects none by itself). */
    private static Activity openNav(Activity main) {
        main.findViewById(R.id.titleView).performClick();
        Activity nav = Device.next(main);
        ((TabHost) nav.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        return nav;
    }

    /** Taps an item of the navigator's current tab. */
    private static void pick(Activity nav, int listId, int position) {
        AbsListView list = nav.findViewById(listId);
        // Clicks by position with a null view; the list's item listener gets the zero-based
        // position as both position and id.
        list.performItemClick(null, position, position);
        Device.idleUntil(() -> true);
    }

    /** Taps the actions button and returns the dialog it opened. */
    private static Dialog actions(Activity main) {
        main.findViewById(R.id.tb_action_actions).performClick();
        Device.idleUntil(() -> true);
        // Returns whatever dialog opened last, which is an older one if the button opened none.
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int id) {
        // Looks the button up in the latest dialog, so a dialog must already be open, as actions
        // ensures.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Device.idleUntil(() -> true);
    }
}
