/*
 * Robolectric tests of reading the sample message infobase. They cover reading a message and
 * resuming it after a restart, the sorted and filtered message list, the intro page, cross
 * references in both directions, and split panes alongside a Bible. Helpers drive screens as a
 * reader would: they tap views, call the page's "Android" JavaScript interface through reflection
 * and feed fake swipes to a WebView's touch listener. They then inspect the HTML last loaded into
 * each WebView. Most helpers idle the looper until the expected text appears, so tests wait for
 * asynchronous page loads rather than sleeping. Panes are looked up in the main screen by the ids
 * topFragment and botFragment.
 */
package info.fenrivio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import info.fenrivio.mobile.activities.BibleFragment;
import info.fenrivio.mobile.activities.BibleSearchActivity;
import info.fenrivio.mobile.activities.InfobaseActivity;
import info.fenrivio.mobile.activities.InfobaseFragment;
import info.fenrivio.mobile.activities.MessageFragment;
import info.fenrivio.mobile.activities.MessageIntroActivity;
import info.fenrivio.mobile.activities.MessageNavActivity;
import info.fenrivio.mobile.activities.crossreference.BibleCrossReferencesActivity;
import info.fenrivio.mobile.activities.crossreference.MessageCrossReferencesActivity;
import info.fenrivio.mobile.beans.MessageBean;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.infobase.MessageInfobase;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.util.HubResources;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MessagesTest extends ServedTest {
    // --- the app's screens as a reader sees them

    private static InfobaseFragment pane(Activity main, int id) {
        // Returns null while no fragment sits in that container, for example the bottom pane
        // before a split.
        return (InfobaseFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(id);
    }

    private static String html(WebView view) {
        // Returns an empty string before any page load, so contains checks simply stay false until
        // the page arrives.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Waits until the pane shows a page containing this text, and returns the pane. */
    private static InfobaseFragment await(Activity main, int id, String text) {
        // The pane is looked up again on every poll, because it can be created or replaced while
        // the looper runs.
        Device.idleUntil(() -> pane(main, id) != null && html(pane(main, id).getWebView()).contains(text));
        // Returns the pane found after the wait, not an instance fetched before it.
        return pane(main, id);
    }

    private static WebView await(Activity screen, String text) {
        // For single-page screens such as cross references, whose page lives in the view with id
        // webView.
        WebView view = screen.findViewById(R.id.webView);
        Device.idleUntil(() -> html(view).contains(text));
        return view;
    }

    /** Calls a method of the page's "Android" object, as the page's scripts do. */
    private static void page(WebView view, String method, Object... args) throws Exception {
        // The object the app registered under the JavaScript name "Android", whose methods the
        // page's scripts call.
        Object android = shadowOf(view).getJavascriptInterface("Android");
        for (Method m : android.getClass().getMethods()) {
            // Matches by name and argument count only, and invokes the first match that getMethods
            // lists.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.invoke(android, args);
                Device.idleUntil(() -> true);
                // Advances the main looper by 200 ms, so work the call posted with a short delay
                // runs before the caller inspects the screen.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
        }
        // Fails with the method name when no method of that name takes that many arguments.
        throw new AssertionError(method);
    }

    /** Taps result n of a cross-reference page: its onclick calls Android.onClickResult(n, id, num). */
    private static Activity tapResult(Activity screen, int n) throws Exception {
        WebView view = screen.findViewById(R.id.webView);
        // Captures the second and third arguments of result n's onclick; for n = 2,
        // "Android.onClickResult(2,123,4)" yields 123 and 4.
        Matcher m = Pattern.compile("Android.onClickResult\\(" + n + ",(\\d+),(\\d+)\\)").matcher(html(view));
        assertTrue(m.find());
        // Repeats that call through the interface, with the id parsed as a long and the number
        // parsed as an int.
        page(view, "onClickResult", n, Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)));
        // The tap starts a new screen, which is returned.
        return Device.next(screen);
    }

    private static String hits(Activity screen) {
        return ((TextView) screen.findViewById(R.id.search_results_hits)).getText().toString();
    }

    private static Activity openList(Activity main, InfobaseFragment pane) {
        // Tapping the pane's title opens the message list screen.
        pane.getView().findViewById(R.id.titleView).performClick();
        return Device.next(main);
    }

    private static List<String> rows(Activity list, Function<MessageBean, String> field) {
        ListView view = list.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Walks the adapter's items by getCount, so rows scrolled out of view are included, in the
        // list's current order.
        for (int i = 0; i < view.getCount(); i++) rows.add(field.apply((MessageBean) view.getItemAtPosition(i)));
        return rows;
    }

    /** Opens the message list, taps the row with this refNum and waits for the pane to show it. */
    private static InfobaseFragment read(Activity main, int id, String refNum) {
        Activity list = openList(main, pane(main, id));
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, rows(list, MessageBean::getRefNum).indexOf(refNum), 0);
        Device.back(list, main);
        // Waits for the message header, for example "'sermonDate'>53-0609E<", so an older page
        // that merely mentions the refNum elsewhere does not count.
        return await(main, id, "'sermonDate'>" + refNum + "<");
    }

    private static Activity restart() {
        // Launches the app afresh and returns the screen the launch opens next, which tests treat
        // as the reopened main screen.
        return Device.next(Device.launch());
    }

    private static void swipeLeft(InfobaseFragment pane) {
        View.OnTouchListener swipe = shadowOf(pane.getWebView()).getOnTouchListener();
        // Down at x 400, move to 300, up at 200, all at y 300 over 40 ms: a 200-pixel leftward
        // drag fed straight to the WebView's touch listener.
        long t = SystemClock.uptimeMillis();
        swipe.onTouch(pane.getWebView(), MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        swipe.onTouch(pane.getWebView(), MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
        swipe.onTouch(pane.getWebView(), MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    /** Splits the screen from the top pane and opens this infobase in the bottom pane. */
    private static InfobaseFragment split(Activity main, String code, String text) {
        // The split button on the top pane's toolbar opens the picker for the bottom pane.
        pane(main, R.id.topFragment).getView().findViewById(R.id.tb_action_split).performClick();
        Activity picker = Device.next(main);
        Reader.tap(picker, code);
        Device.back(picker, main);
        return await(main, R.id.botFragment, text);
    }

    /** Opens the pane's menu and returns the labels of the items it shows. */
    private static List<String> menu(InfobaseFragment pane) {
        // Collects the labels of the five possible items in this fixed order, skipping the ones
        // the pane hides.
        pane.getView().findViewById(R.id.tb_action_menu).performClick();
        View items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> labels = new ArrayList<>();
        for (int id : new int[] {R.id.menu_action_search, R.id.menu_action_actions, R.id.menu_action_message_intro,
                R.id.menu_action_bookmark, R.id.menu_action_close}) {
            TextView item = items.findViewById(id);
            if (item.getVisibility() == View.VISIBLE) labels.add(item.getText().toString());
        }
        return labels;
    }

    private static void pick(String label) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View items = popup.getContentView();
        // Only Search, Intro and Close can be picked here; any other label clicks nothing.
        for (int id : new int[] {R.id.menu_action_search, R.id.menu_action_message_intro, R.id.menu_action_close}) {
            if (((TextView) items.findViewById(id)).getText().toString().equals(label)) items.findViewById(id).performClick();
        }
        Device.idleUntil(() -> true);
    }

    // --- 1. read a message

    @Test
    public void readsAMessageAndAfterARestartResumesTheSameMessageAtTheSavedBlock() throws Exception {
        Activity main = Reader.open("MSG", "KJV");
        // Reader.open("MSG", "KJV") shows a message in the top pane, so the test waits for a
        // paragraph number.
        String page = html(await(main, R.id.topFragment, "pnum").getWebView());
        assertTrue(Device.screenText(main).startsWith("47-0412 Light In The Beginning\nEN"));
        assertTrue(page.contains("<div class='sermonTitle'>Light In The Beginning</div><div class='sermonLocation'>"
                + "Riverside Hall, Springfield</div><div class='sermonDate'>47-0412</div>"));
        assertTrue(page.contains("id=\"v3\"><a id=\"vid3\"></a><div class='xrefIcon' onclick=\"onClickXref('101003')\">(2)</div>"
                + "<div class='sermon-block'><div class='textBlock'><div class='wmb'><div class=\"pnum\">3</div>"));
        // Exactly three cross-reference icons on the page: split yields one more piece than there
        // are matches.
        assertEquals(3, page.split("xrefIcon").length - 1);
        // A message opened for the first time starts at block 1, offset 0.
        assertTrue(page.contains("onload=\"scrollToVerseId(1,0)\""));

        InfobaseFragment top = read(main, R.id.topFragment, "53-0609E");
        assertTrue(html(top.getWebView()).contains("<div class=\"pnum\">3</div><span class='content'>For God so loved"));
        // Reports block 2 at offset 15 as the top of the view; after the restart the page scrolls
        // back to those values.
        page(top.getWebView(), "topVerse", 2, 2L, 15);

        main = restart();
        page = html(await(main, R.id.topFragment, "pnum").getWebView());
        assertTrue(Device.screenText(main).startsWith("53-0609E Born Again\nEN"));
        assertTrue(page.contains("onload=\"scrollToVerseId(2,15)\""));
    }

    @Test
    public void aFailedReadShowsItsErrorAndTheNextReadShowsTheMessageAgain() throws Exception {
        Activity main = Reader.open("MSG", "KJV");
        InfobaseFragment top = await(main, R.id.topFragment, "pnum");
        // Renaming the MSG infobase folder away makes the next read fail.
        File index = HubResources.getInstance().getInfobaseFolder(main, InfobaseManager.getInstance(main).getInfobaseVo("MSG"));
        File moved = new File(index.getPath() + ".away");
        assertTrue(index.renameTo(moved));
        Activity list = openList(main, top);
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 2, 0);
        Device.back(list, main);
        // The pane shows a page body without any paragraph numbers, the failed read's output.
        Device.idleUntil(() -> html(top.getWebView()).contains("<body") && !html(top.getWebView()).contains("pnum"));

        assertTrue(moved.renameTo(index));
        // With the folder back, a later read shows its message again.
        read(main, R.id.topFragment, "53-0609A");
    }

    @Test
    public void aMissingMessageFallsBackToMessageOneAndWithThatMissingTooShowsAnEmptyPage() throws Exception {
        Activity main = Reader.open("MSG", "KJV");
        // Makes 53-0609A the saved message before its index documents are removed.
        read(main, R.id.topFragment, "53-0609A");
        File index = HubResources.getInstance().getInfobaseFolder(main, InfobaseManager.getInstance(main).getInfobaseVo("MSG"));
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(index),
                new IndexWriterConfig(Version.LUCENE_47, InfobaseManager.getAnalyzer("en")))) {
            // Deletes the documents whose messageNum is 1 or 2, both bounds included, so on
            // restart neither the saved message nor the fallback can be found.
            writer.deleteDocuments(NumericRangeQuery.newIntRange("messageNum", 1, 2, true, true));
        }

        Activity restarted = restart();
        // A separate effectively final variable lets the lambdas refer to the restarted screen.
        Device.idleUntil(() -> pane(restarted, R.id.topFragment) != null && html(pane(restarted, R.id.topFragment).getWebView()).contains("<body"));
        assertFalse(html(pane(restarted, R.id.topFragment).getWebView()).contains("pnum"));
        // The empty page comes with the message_unavailable toast.
        assertEquals(restarted.getString(R.string.message_unavailable), ShadowToast.getTextOfLatestToast());
    }

    // --- 2. message list

    @Test
    public void messageListSortsByDateOrTitleFiltersWithTheCountAndOpensTheTappedMessage() {
        Activity main = Reader.open("MSG", "KJV");
        Activity list = openList(main, await(main, R.id.topFragment, "pnum"));
        // The list opens on the date tab, showing all four messages in refNum order.
        assertEquals(List.of("47-0412", "53-0609A", "53-0609E", "54-1003"), rows(list, MessageBean::getRefNum));
        assertEquals("4 hits", hits(list));

        ((TabHost) list.findViewById(R.id.tabhost)).setCurrentTab(1);
        assertEquals(List.of("Born Again", "Light In The Beginning", "The Shepherd And The Still Waters",
                "The Tree By The Rivers"), rows(list, MessageBean::getTitle));
        EditText filter = list.findViewById(R.id.search_text);
        // Mixed case still matches: "CEDAR grove" keeps two rows whose titles contain neither
        // word.
        filter.setText("CEDAR grove");
        assertEquals(List.of("Born Again", "The Shepherd And The Still Waters"), rows(list, MessageBean::getTitle));
        assertEquals("2 hits", hits(list));
        ((TabHost) list.findViewById(R.id.tabhost)).setCurrentTab(0);
        // Switching back to the date tab keeps the filter and re-sorts the two matches by refNum.
        assertEquals(List.of("53-0609A", "53-0609E"), rows(list, MessageBean::getRefNum));
        filter.setText("54- tree");
        assertEquals(List.of("54-1003"), rows(list, MessageBean::getRefNum));
        filter.setText("xylophone");
        assertEquals(List.of(), rows(list, MessageBean::getRefNum));
        assertEquals("0 hits", hits(list));
        // The close button clears the filter, and the count returns to all four.
        list.findViewById(R.id.abs__search_close_btn).performClick();
        assertEquals("4 hits", hits(list));

        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 3, 0);
        Device.back(list, main);
        assertTrue(html(await(main, R.id.topFragment, "54-1003").getWebView()).contains("The Tree By The Rivers"));
    }

    @Test
    public void chronologicalValueOfARefNumOrdersItsSuffixesThroughTheDay() throws Exception {
        MessageInfobase messages = InfobaseManager.getInstance(Reader.open("MSG")).getMessageInfobase("MSG");
        List<String> values = new ArrayList<>();
        for (MessageBean bean : messages.messageBeans()) values.add(bean.getChronological());
        // Same-day suffixes turn into ordered numbers: 53-0609A becomes 53-0609-4 and 53-0609E
        // becomes 53-0609-5, so the two sort within their day.
        assertEquals(List.of("47-0412", "53-0609-4", "53-0609-5", "54-1003"), values);

        // chronological is private, so it is called through reflection.
        Method chronological = MessageInfobase.class.getDeclaredMethod("chronological", String.class);
        chronological.setAccessible(true);
        values.clear();
        for (String refNum : new String[] {"60-0101", "60-0101S", "60-0101B", "60-0101M", "60-0101A", "60-0101E", "60-0101X", "60-0101Q"}) {
            values.add((String) chronological.invoke(messages, refNum));
        }
        // Traced case by case: no suffix is kept; S→-1, B→-2, M→-3, A→-4, E→-5, X→-6; Q is left
        // unchanged.
        assertEquals(List.of("60-0101", "60-0101-1", "60-0101-2", "60-0101-3", "60-0101-4", "60-0101-5", "60-0101-6", "60-0101Q"), values);
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void listOpensScrolledToTheCurrentMessageAmongItsSortedAndFilteredRows() {
        // With the short screen set by the qualifiers, the list cannot show every row, so opening
        // it must scroll to the current message; touch mode is set before any screen starts.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity main = Reader.open("MSG", "KJV");
        read(main, R.id.topFragment, "53-0609E");
        Activity list = openList(main, pane(main, R.id.topFragment));
        ListView rows = list.findViewById(R.id.listView);
        // The current message 53-0609E sits at position 2 and is scrolled to the top.
        assertEquals(2, rows.getFirstVisiblePosition());
        // Only the current message's row is marked selected.
        assertEquals(List.of("false", "false", "true", "false"), rows(list, bean -> String.valueOf(bean.isSelected())));

        // The list restored from its own saved state, by title and filtered: "Born Again" is the first row.
        ((TabHost) list.findViewById(R.id.tabhost)).setCurrentTab(1);
        ((EditText) list.findViewById(R.id.search_text)).setText("cedar");
        Bundle saved = new Bundle();
        // Saves the list's state after it was switched to the title tab and filtered.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(list, saved);
        // Builds a new list screen from the same intent and the saved bundle.
        list = Robolectric.buildActivity(MessageNavActivity.class, list.getIntent()).create(saved).start().resume().visible().get();
        assertEquals(List.of("Born Again", "The Shepherd And The Still Waters"), rows(list, MessageBean::getTitle));
        // The current message is the first filtered row, so the restored list starts at position
        // 0.
        assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getFirstVisiblePosition());
    }

    // --- 3. message intro

    @Test
    public void introShowsItsTitleFiveParagraphsAndTheWebsiteLink() {
        Activity main = Reader.open("MSG", "KJV");
        // The intro button on the message pane's toolbar opens the intro screen.
        await(main, R.id.topFragment, "pnum").getView().findViewById(R.id.tb_action_message_intro).performClick();
        Activity intro = Device.next(main);
        assertTrue(intro instanceof MessageIntroActivity);
        assertEquals("About the messages", ((TextView) intro.findViewById(R.id.title)).getText().toString());
        String page = html(intro.findViewById(R.id.webView));
        // Five intro paragraphs; split yields one more piece than there are matches.
        assertEquals(5, page.split("<div class='intro'>").length - 1);
        assertTrue(page.contains("<div class='intro'>This library holds a collection of spoken messages"));
        assertTrue(page.contains("<div class='intro'>More information is available on our website.</div>"));
        assertTrue(page.contains("<a href=\"https://fenrivio.info\">fenrivio.info</a>"));
    }

    // --- 4. cross references

    @Test
    public void aMessageBlocksCrossReferencesListTheVersesItCitesAndOpenOne() throws Exception {
        Activity main = Reader.open("MSG", "KJV");
        // Calls onClickXref with the block's id string, just as the page's cross-reference icon
        // does.
        page(await(main, R.id.topFragment, "pnum").getWebView(), "onClickXref", "101003");
        Activity refs = Device.next(main);
        assertTrue(refs instanceof BibleCrossReferencesActivity);
        String page = html(await(refs, "John 1:5"));
        assertTrue(Device.screenText(refs).startsWith("47-0412 Light In The Beginning\nKing James Version\n2 hits"));
        assertTrue(Reader.readable(refs, R.id.search_results_hits));
        // Cited verses are listed in Bible order.
        assertTrue(page.indexOf("John 1:1</span>") < page.indexOf("John 1:5</span>"));
        // Only the items after the first have a separator line above them.
        assertTrue(page.contains("class=\"results-item\" id=\"v1\"") && page.contains("class=\"results-item separator\" id=\"v2\""));

        // Reads another message, then opens the cross references of one of its blocks.
        page(read(main, R.id.topFragment, "54-1003").getWebView(), "onClickXref", "104002");
        refs = Device.next(main);
        page = html(await(refs, "Psalms 1:3"));
        assertEquals("2 hits", hits(refs));
        assertTrue(page.indexOf("Genesis 2:9</span>") < page.indexOf("Psalms 1:3</span>"));

        // Opens the second hit, Psalms 1:3, in a Bible screen.
        Activity opened = tapResult(refs, 2);
        assertTrue(opened instanceof InfobaseActivity);
        InfobaseFragment bible = await(opened, R.id.topFragment, "verse-number");
        assertTrue(bible instanceof BibleFragment);
        assertTrue(Device.screenText(opened).startsWith("Psalms 1\nKJV"));
        // The Bible page opens scrolled to the verse id carried by the tapped result.
        assertTrue(html(bible.getWebView()).contains("onload=\"scrollToVerseId(13943,0)\""));
    }

    @Test
    public void aVersesCrossReferencesListTheMessageBlocksThatCiteItAndOpenOne() throws Exception {
        Activity main = Reader.open("KJV", "MSG");
        WebView genesis = await(main, R.id.topFragment, "verse-number").getWebView();
        // On the Bible side the id passed to onClickXref is a verse id.
        page(genesis, "onClickXref", "3");
        Activity refs = Device.next(main);
        assertTrue(refs instanceof MessageCrossReferencesActivity);
        await(refs, "47-0412 - # 2 - Light In The Beginning");
        assertEquals("1 hits", hits(refs));

        page(genesis, "onClickXref", "1");
        refs = Device.next(main);
        String page = html(await(refs, "54-1003 - # 4 - The Tree By The Rivers"));
        assertTrue(Device.screenText(refs).startsWith("Genesis 1:1\nSample Messages\n2 hits"));
        assertTrue(Reader.readable(refs, R.id.search_results_hits));
        // Citing blocks are listed by refNum, then by block number.
        assertTrue(page.indexOf("47-0412 - # 1 - Light In The Beginning") < page.indexOf("54-1003 - # 4"));
        assertTrue(page.contains("class=\"results-item\" id=\"v1\"") && page.contains("class=\"results-item separator\" id=\"v2\""));

        // Records result 2 as the top item before the screen is recreated.
        page(refs.findViewById(R.id.webView), "topVerse", 2);
        refs.recreate();
        Device.idleUntil(() -> true);
        // Device.current returns the recreated instance of the cross-reference screen.
        refs = Device.current(refs);
        // The rebuilt page is identical except that it now scrolls to result 2.
        assertEquals(page.replace("scrollToVerse(1)", "scrollToVerse(2)"), html(await(refs, "scrollToVerse(2)")));
        assertEquals("2 hits", hits(refs));
        Activity opened = tapResult(refs, 2);
        InfobaseFragment message = await(opened, R.id.topFragment, "pnum");
        assertTrue(message instanceof MessageFragment);
        assertTrue(Device.screenText(opened).startsWith("54-1003 The Tree By The Rivers"));
        assertTrue(html(message.getWebView()).contains("onload=\"scrollToVerseId(4,0)\""));
    }

    // --- 5. split view

    @Test
    public void splitOpensASecondBibleAtTheSamePlaceAndEitherBiblePaneMovesTheOther() throws Exception {
        Activity main = Reader.open("KJV", "MSG");
        InfobaseFragment top = await(main, R.id.topFragment, "verse-number");
        // Bible panes take ints for the verse arguments, where message panes were passed a long.
        page(top.getWebView(), "topVerse", 5, 5, 0);
        InfobaseFragment bottom = split(main, "KJV", "verse-number");
        // The bottom Bible pane opens at the verse the top pane reported.
        assertTrue(html(bottom.getWebView()).contains("onload=\"scrollToVerseId(5,0)\""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.infobaseDivider).getVisibility());
        // While split, the top pane's toolbar is hidden.
        assertEquals(View.GONE, top.getView().findViewById(R.id.toolbar).getVisibility());

        page(bottom.getWebView(), "topVerse", 7, 7, 12);
        // Scrolling the bottom pane moves the top one through a JavaScript URL carrying the same
        // verse id and offset.
        assertEquals("javascript:scrollToVerseId(7, 12);", shadowOf(top.getWebView()).getLastLoadedUrl());
        swipeLeft(top);
        // A swipe in the top pane changes chapter, and the bottom pane follows to the same page.
        await(main, R.id.botFragment, "'vid32'");
        assertTrue(html(top.getWebView()).contains("'vid32'"));
        swipeLeft(bottom);
        await(main, R.id.topFragment, "'vid57'");
        // The second swipe, from the bottom pane, moves both panes to Genesis 3.
        assertTrue(Device.screenText(main).startsWith("Genesis 3\nKJV\nGenesis 3\nKJV"));
    }

    @Test
    public void aPaneSplitAfterTheProcessIsRestoredGetsATagOfItsOwn() {
        // The static counter is reset before the first launch and again before the restore, as a
        // new process would do.
        ReflectionHelpers.setStaticField(InfobaseActivity.class, "fragmentCounter", 0);
        Activity main = Reader.open("MSG", "KJV");
        await(main, R.id.topFragment, "pnum");
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        ReflectionHelpers.setStaticField(InfobaseActivity.class, "fragmentCounter", 0);
        // Restores the main screen from its saved bundle with the counter back at 0.
        Activity restored = Robolectric.buildActivity(InfobaseActivity.class, main.getIntent()).setup(state).get();
        InfobaseFragment bottom = split(restored, "KJV", "verse-number");
        // The split pane's tag must differ from the restored top pane's tag even though the
        // counter restarted.
        assertNotEquals(pane(restored, R.id.topFragment).getTag(), bottom.getTag());
    }

    @Test
    public void aRestartWhoseSecondPaneInfobaseIsGoneOpensTheFirstPaneAlone() {
        Activity main = Reader.open("MSG", "KJV");
        await(main, R.id.topFragment, "pnum");
        split(main, "KJV", "verse-number");
        InfobaseManager manager = InfobaseManager.getInstance(main);
        // Deletes the infobase shown in the bottom pane before restarting.
        manager.deleteInfobase(manager.getInfobaseVo("KJV"));
        main = restart();
        await(main, R.id.topFragment, "pnum");
        // Only the top pane reopens.
        assertNull(pane(main, R.id.botFragment));
    }

    @Test
    public void messagePanesOnTheSameMessageScrollAndMoveTogether() throws Exception {
        Activity main = Reader.open("MSG", "KJV");
        InfobaseFragment top = read(main, R.id.topFragment, "53-0609A");
        // The top pane reports block 2, offset 0, before the split.
        page(top.getWebView(), "topVerse", 2, 2L, 0);
        InfobaseFragment bottom = split(main, "MSG", "pnum");
        // A second pane on the same message infobase opens the same message at the same block.
        assertTrue(html(bottom.getWebView()).contains("53-0609A</div>"));
        assertTrue(html(bottom.getWebView()).contains("onload=\"scrollToVerseId(2,0)\""));

        page(bottom.getWebView(), "topVerse", 3, 3L, 9);
        // Scrolling the bottom message pane moves the top one to the same block and offset.
        assertEquals("javascript:scrollToVerseId(3, 9);", shadowOf(top.getWebView()).getLastLoadedUrl());
        read(main, R.id.topFragment, "54-1003");
        // Opening another message in the top pane makes the bottom pane follow.
        await(main, R.id.botFragment, "54-1003</div>");
    }

    @Test
    public void aMessagePaneNeverMovesABiblePaneMenusOfferTheirActionsAndARestartReopensBothPanes() throws Exception {
        Activity main = Reader.open("MSG", "KJV");
        InfobaseFragment top = await(main, R.id.topFragment, "pnum");
        InfobaseFragment bottom = split(main, "KJV", "verse-number");
        swipeLeft(bottom);
        await(main, R.id.botFragment, "'vid32'");
        // Keeps the Bible pane's last load so the test can later prove that no new page was
        // loaded.
        Object genesis2 = shadowOf(bottom.getWebView()).getLastLoadDataWithBaseURL();
        page(top.getWebView(), "topVerse", 3, 3L, 9);
        read(main, R.id.topFragment, "53-0609E");
        // The same object means the message pane's scroll and message change loaded nothing into
        // the Bible pane.
        assertSame(genesis2, shadowOf(bottom.getWebView()).getLastLoadDataWithBaseURL());
        assertNull(shadowOf(bottom.getWebView()).getLastLoadedUrl());
        // A Bible pane's menu offers Search, Actions, Bookmarks and Close; the message pane's
        // below offers Search, Intro and Close.
        assertEquals(List.of("Search", "Actions", "Bookmarks", "Close"), menu(bottom));
        pick("Search");
        assertTrue(Device.next(main) instanceof BibleSearchActivity);
        assertEquals(List.of("Search", "Intro", "Close"), menu(top));
        pick("Intro");
        assertTrue(Device.next(main) instanceof MessageIntroActivity);

        main = restart();
        top = await(main, R.id.topFragment, "53-0609E</div>");
        bottom = await(main, R.id.botFragment, "'vid32'");
        assertEquals(View.VISIBLE, main.findViewById(R.id.infobaseDivider).getVisibility());
        // After the restart both panes reopen: the message in the top pane, Genesis 2 in the
        // bottom.
        assertTrue(Device.screenText(main).startsWith("53-0609E Born Again\nEN\nGenesis 2\nKJV"));

        // Opens the bottom pane's menu so that pick finds its popup.
        menu(bottom);
        pick("Close");
        assertNull(pane(main, R.id.botFragment));
        assertEquals(View.GONE, main.findViewById(R.id.infobaseDivider).getVisibility());
        assertTrue(await(main, R.id.topFragment, "53-0609E</div>") instanceof MessageFragment);
        main = restart();
        await(main, R.id.topFragment, "53-0609E</div>");
        assertNull(pane(main, R.id.botFragment));
        // After closing the Bible pane and restarting, nothing on the screen shows KJV.
        assertFalse(Device.screenText(main).contains("KJV"));
    }
}
