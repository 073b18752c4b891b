/*
 * Drives the search screens end to end on a fresh install. Reader.open installs and opens an
 * infobase, openSearch taps the top pane's search button, and the helpers type words, press filter
 * buttons and tap results through the same JavaScript interface the result page's onclick calls.
 * Results and the pane are read from the HTML last loaded into each WebView through its
 * Robolectric shadow. Searching and loading run on the main looper, so each read first idles it
 * until the spinner is gone or the expected text has arrived. The last test calls the highlighter
 * directly, with no screen.
 */
package info.fenrivio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.fenrivio.mobile.activities.EmptySearchResultsFragment;
import info.fenrivio.mobile.activities.InfobaseFragment;
import info.fenrivio.mobile.activities.MessageSearchActivity;
import info.fenrivio.mobile.activities.SearchResultsFragment;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.stubs.Device;
import info.fenrivio.mobile.util.HubResources;
import info.fenrivio.mobile.util.UiHelper;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.synonym.SynonymFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.JnHighlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.util.CharsRef;
import org.apache.lucene.util.Version;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends ServedTest {
    // The jobs

    @Test
    public void bibleSearchFromThePaneNarrowsBySectionAndBookAndOpensAHitAtItsVerseWithTheWordsMarked() {
        Activity main = Reader.open("KJV");
        Activity search = openSearch(main);
        // Before any search the top fragment is the empty-results one, so a results page appears
        // only after a search has run.
        assertTrue(((AppCompatActivity) search).getSupportFragmentManager().findFragmentById(R.id.topFragment)
                instanceof EmptySearchResultsFragment);

        // search returns the hits line shown once the spinner goes away; the page holds each hit
        // as a results-item div whose onclick carries the arguments tap later replays.
        assertEquals("17 hits", search(search, "tree"));
        assertTrue(page(search).contains("<div class=\"results-item\" id=\"v1\" onclick=\"setVisited(this);Android.onClickResult(1,1,11)\">"
                + "<a id='vid1'></a><span class='reference'>Genesis 1:11</span>"));
        assertTrue(page(search).contains("the fruit <span class=\"hit\">tree</span> yielding"));
        // Each choose reruns the search: the section narrows 17 hits to 15 and the book narrows
        // those to 1.
        assertEquals("15 hits", choose(search, R.id.search_filter_1, "Old Testament"));
        assertEquals("1 hits", choose(search, R.id.search_filter_2, "Psalms"));
        // screenText lists the screen's texts one per line: the words, both filter labels and the
        // hits line.
        assertEquals("tree\nOld Testament\nPsalms\n1 hits\n", Device.screenText(search));
        assertTrue(Reader.readable(search, R.id.search_results_hits));

        // Tapping the only hit finishes the search screen; the main pane then loads a page with a
        // scroll call and the word marked with class 'hit'.
        tap(search, 1);
        assertTrue(search.isFinishing());
        Device.back(search, main);
        String html = pane(main, "scrollToVerseId(13943,0)");
        assertTrue(Device.screenText(main).startsWith("Psalms 1\n"));
        assertTrue(html.contains("And he shall be like a <span class='hit'>tree</span> planted"));
    }

    @Test
    public void messageSearchFromAMessagePaneOpensAHitAtItsBlockWithTheWordsMarked() {
        Activity main = Reader.open("MSG");
        Activity search = openSearch(main);
        // A message infobase gets its own search screen, which shows no filter labels, as the
        // screen text below bears out.
        assertTrue(search instanceof MessageSearchActivity);

        assertEquals("3 hits", search(search, "beginning"));
        assertEquals("beginning\n3 hits\n", Device.screenText(search));
        assertTrue(Reader.readable(search, R.id.search_results_hits));
        assertTrue(page(search).contains("<span class='reference'>54-1003 - # 4 - The Tree By The Rivers</span>"));
        // A second search replaces the first one's page.
        assertEquals("1 hits", search(search, "lamplighter"));
        assertTrue(page(search).contains("<div class=\"results-item\" id=\"v1\" onclick=\"setVisited(this);Android.onClickResult(1,101,4)\"><a id='vid1'></a>"
                + "<span class='reference'>47-0412 - # 4 - Light In The Beginning</span><br/>"
                + "<span class='content'>...So when the evening seems long, remember the old <span class=\"hit\">lamplighter</span>"));

        tap(search, 1);
        Device.back(search, main);
        // pane waits for the page that holds this scroll call, because the pane may load more than
        // one page after the back step.
        String html = pane(main, "scrollToVerseId(4,0)");
        assertTrue(html.contains("<div class='sermonTitle'>Light In The Beginning</div>"));
        assertTrue(html.contains("remember the old <span class='hit'>lamplighter</span> on our street"));
    }

    // The rules they rest on

    @Test
    public void aSectionOffersItsBooksABookItsSectionAndChoosingASectionDropsTheBook() {
        // The two filter dialogs depend on each other: a section limits the books offered, a book
        // limits the sections, and a new section drops the chosen book.
        Activity search = openSearch(Reader.open("KJV"));
        assertEquals("5 hits", search(search, "beginning"));
        assertEquals(List.of("<All books>", "Genesis", "Psalms", "John"), rows(search, R.id.search_filter_2));
        // rows only reads the dialog, so it is closed here without a choice.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("1 hits", choose(search, R.id.search_filter_2, "Genesis"));
        assertEquals(List.of("All", "Old Testament"), rows(search, R.id.search_filter_1));
        // Back to All gives 5 hits again, the count before Genesis was chosen, so the book filter
        // was dropped.
        assertEquals("5 hits", choose(search, R.id.search_filter_1, "All"));
        assertEquals(List.of("All", "Old Testament", "New Testament"), rows(search, R.id.search_filter_1));
        assertEquals("4 hits", choose(search, R.id.search_filter_1, "New Testament"));
        assertEquals(List.of("<All books>", "John"), rows(search, R.id.search_filter_2));
        ShadowDialog.getLatestDialog().dismiss();
        // A search with no hits still shows its count, as 0 hits.
        assertEquals("0 hits", search(search, "Eden"));
    }

    @Test
    public void aBookDialogRestoredWithARotatedScreenFiltersThatScreen() {
        Activity search = openSearch(Reader.open("KJV"));
        assertEquals("5 hits", search(search, "beginning"));
        // Leaves the book dialog open, then recreate rebuilds the screen as a rotation would;
        // Device.current returns the new activity.
        rows(search, R.id.search_filter_2);
        search.recreate();
        Device.idleUntil(() -> true);
        Activity rotated = Device.current(search);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 0);
        // Row 1 of the restored dialog must filter the rebuilt screen, whose hits and book label
        // both change.
        assertEquals("1 hits", shown(rotated));
        assertEquals("Genesis", ((TextView) rotated.findViewById(R.id.search_filter_2)).getText().toString());
    }

    @Test
    public void bibleResultsCome50APageAndTheSearchIsKeptForTheSession() {
        Activity main = Reader.open("KJV");
        Activity search = openSearch(main);
        String hits = search(search, "the");
        int count = Integer.parseInt(hits.split(" ")[0]);
        // Between 151 and 200 hits means the first page plus exactly three appends: n takes 51,
        // 101 and 151, and 201 passes any count up to 200.
        assertTrue(hits, count > 150 && count <= 200);
        assertTrue(page(search).contains("id=\"v50\"") && !page(search).contains("id=\"v51\""));

        String appended = null;
        // Each onLoadMoreResults loads a javascript:appendResults URL; the wait ends when getUrl
        // differs from the last append.
        for (int n = 51; n <= count; n += 50) {
            android(search).onLoadMoreResults();
            // The lambda needs an effectively final copy of the previous URL, since appended is
            // reassigned each round.
            String previous = appended;
            Device.idleUntil(() -> webView(search).getUrl() != null && !webView(search).getUrl().equals(previous));
            appended = webView(search).getUrl();
            // The quotes are escaped because the HTML travels inside a JavaScript string.
            assertTrue(appended.startsWith("javascript:appendResults(\"<div class=\\\"results-item separator\\\" id=\\\"v" + n + "\\\""));
        }
        assertTrue(appended.contains("id=\\\"v" + count + "\\\"") && !appended.contains("id=\\\"v" + (count + 1) + "\\\""));
        // Past the last hit a further load appends nothing, so the URL stays the same.
        android(search).onLoadMoreResults();
        Device.idleUntil(() -> true);
        assertEquals(appended, webView(search).getUrl());

        // count - 1 is at least 150, so this hit sits on the last append; tap searches that URL as
        // well as the page.
        tap(search, count - 1);
        Device.back(search, main);
        // Reopening in the same session brings back the words and hits without a new search, with
        // a page that holds every hit and scrolls to the one tapped.
        Activity again = openSearch(main);
        assertEquals(hits, shown(again));
        assertEquals("the", ((EditText) again.findViewById(R.id.search_text)).getText().toString());
        assertTrue(page(again).contains("onload=\"scrollToVerse(" + (count - 1) + ")\""));
        assertTrue(page(again).contains("id=\"v" + count + "\""));
    }

    @Test
    public void unparsableTextFindsNothingAndASearchErrorShowsInPlaceOfTheResults() throws Exception {
        Activity main = Reader.open("KJV");
        Activity search = openSearch(main);
        // Text the parser rejects finds nothing and leaves the results list empty, as a word with
        // no hits does.
        assertEquals("0 hits", search(search, "grace)"));
        assertTrue(page(search).contains("<div id=\"endless-list\"></div>"));
        assertEquals("0 hits", search(search, "xylophone"));
        assertTrue(page(search).contains("<div id=\"endless-list\"></div>"));

        File index = HubResources.getInstance().getInfobaseFolder(main, InfobaseManager.getInstance(main).getInfobaseVo("KJV"));
        // Deleting the index files makes the next search fail; the failure's message is shown in
        // place of the results and the WebView stays visible.
        for (File file : index.listFiles()) {
            file.delete();
        }
        assertEquals("0 hits", search(search, "grace"));
        assertTrue(page(search), page(search).startsWith("no segments* file found"));
        assertEquals(View.VISIBLE, webView(search).getVisibility());
    }

    @Test
    public void theHighlighterWritesEachPartOfALineOnceWithItsLeadingText() throws Exception {
        Analyzer analyzer = InfobaseManager.getAnalyzer("en");
        JnHighlighter highlighter = new JnHighlighter(new SimpleHTMLFormatter("[", "]"),
                new QueryScorer(new TermQuery(new Term("content", "grace"))), 50);
        String text = "#12 (Grace) abounds.\n\"grace upon grace\"";
        String marked = highlighter.getHighlightedText(analyzer, "content", text);
        // The whole text comes back with each occurrence marked whatever its case, line break and
        // leading "#12 (" kept.
        assertEquals("#12 ([Grace]) abounds.\n\"[grace] upon [grace]\"", marked);
        // stripParagraphNumbers drops the "#12 " prefix and ends each line with a newline.
        assertEquals("([Grace]) abounds.\n\"[grace] upon [grace]\"\n", UiHelper.stripParagraphNumbers(marked));
        // Best fragments give one string per line, each written once with its leading text.
        assertArrayEquals(new String[] {"#12 ([Grace]) abounds.", "\"[grace] upon [grace]\""},
                highlighter.getBestStringFragments(analyzer, "content", text));

        String address = "Read www.amazinggraceandtheoldhymnsofthechurchandtheirstory.example.org and grace";
        // The fragment holds only the words around the hit, leaving out the long address before
        // it.
        assertArrayEquals(new String[] {"and [grace]"}, highlighter.getBestStringFragments(analyzer, "content", address));

        // The synonym filter keeps grace (the last argument of add) and adds favour at the same
        // position; the highlighter still marks grace just once.
        SynonymMap.Builder favour = new SynonymMap.Builder(true);
        favour.add(new CharsRef("grace"), new CharsRef("favour"), true);
        SynonymMap synonyms = favour.build();
        Analyzer withSynonyms = new Analyzer() {
            @Override
            protected TokenStreamComponents createComponents(String field, java.io.Reader reader) {
                Tokenizer words = new WhitespaceTokenizer(Version.LUCENE_47, reader);
                return new TokenStreamComponents(words, new SynonymFilter(words, synonyms, true));
            }
        };
        assertEquals("[grace] abounds", highlighter.getHighlightedText(withSynonyms, "content", "grace abounds"));
    }

    private static InfobaseFragment top(Activity main) {
        // The main screen's top fragment, cast to the pane type that owns the search button and
        // the WebView.
        return (InfobaseFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.topFragment);
    }

    /** Taps the pane's search button; returns the search screen it starts. */
    private static Activity openSearch(Activity main) {
        // Runs pending main-looper work first so the pane's view exists before its button is
        // clicked.
        Device.idleUntil(() -> true);
        top(main).getView().findViewById(R.id.tb_action_search).performClick();
        return Device.next(main);
    }

    /** The pane's page once it holds this text. */
    private static String pane(Activity main, String text) {
        WebView web = top(main).getView().findViewById(R.id.webView);
        // A page loaded before the one with this text is ignored; the wait goes on until the
        // latest load holds it.
        Device.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Types the words and presses the keyboard's search action; returns the hits line. */
    private static String search(Activity search, String words) {
        EditText box = search.findViewById(R.id.search_text);
        box.setText(words);
        // IME_ACTION_SEARCH is the action the keyboard's search key sends to the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return shown(search);
    }

    /** The hits line once the results are shown in place of the spinner. */
    private static String shown(Activity search) {
        // The spinner set to GONE marks the end of the search, so the hits line is read only then.
        Device.idleUntil(() -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return ((TextView) search.findViewById(R.id.search_results_hits)).getText().toString();
    }

    private static WebView webView(Activity search) {
        return search.findViewById(R.id.search_results);
    }

    private static String page(Activity search) {
        // Only pages loaded with loadDataWithBaseURL appear here; appended results come through
        // getUrl instead.
        return shadowOf(webView(search)).getLastLoadDataWithBaseURL().data;
    }

    private static SearchResultsFragment.WebViewInterface android(Activity search) {
        // The object registered as "Android", the name the result page's onclick calls.
        return (SearchResultsFragment.WebViewInterface) shadowOf(webView(search)).getJavascriptInterface("Android");
    }

    /** Presses a filter button; returns the rows of the dialog it opens. */
    private static List<String> rows(Activity search, int button) {
        search.findViewById(button).performClick();
        Device.idleUntil(() -> true);
        // Reads the rows from the newest dialog's list, which the click above opened.
        ListAdapter adapter = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    /** Chooses a row of a filter button's dialog; returns the hits line of the search it reruns. */
    private static String choose(Activity search, int button, String row) {
        int position = rows(search, button).indexOf(row);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, position, 0);
        return shown(search);
    }

    /** Taps result n as its onclick does: Android.onClickResult with the arguments written there. */
    private static void tap(Activity search, int n) {
        // getUrl is null before any append; String.valueOf turns that into plain text, and
        // unescaping the quotes lets appended HTML match the same pattern.
        String html = page(search) + String.valueOf(webView(search).getUrl()).replace("\\\"", "\""); // the page and its last appended one
        // Captures the three onclick arguments of result n; the second is parsed as a long to
        // match onClickResult.
        Matcher m = Pattern.compile("id=\"v" + n + "\" onclick=\"setVisited\\(this\\);Android.onClickResult\\((\\d+),(\\d+),(\\d+)\\)")
                .matcher(html);
        // Fails the test when no result n is on the page or the last append.
        assertTrue(m.find());
        android(search).onClickResult(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)), Integer.parseInt(m.group(3)));
    }
}
