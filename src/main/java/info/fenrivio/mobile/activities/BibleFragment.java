/*
 * Shows one chapter of a Bible infobase in a WebView and keeps the reading position in step with
 * the page. Each navigation entry point stores the target position in fields, points the shared
 * mSearchProps at a chapterNum or chapterId query, and starts a SearchResultsTask. That task
 * browses the chapter off the UI thread, merges saved highlights, and writes page HTML whose
 * onload scrolls to mVerseId and mVertOffset. Page script calls back through WebViewInterface to
 * report the top visible verse, which is saved as a marker, and to toggle verse selection in
 * BibleResultsInfo. Copying, coloring and bookmarking read that selection and then clear it.
 */
package info.fenrivio.mobile.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.rentarel.searchengine.JnBibleSearchResult;
import com.rentarel.searchengine.JnSearchProperties;
import com.rentarel.searchengine.NumericQuery;
import com.rentarel.searchengine.util.JnNumberUtil;

import info.fenrivio.mobile.BibleQuerySearch;
import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.JnSwipeListener;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.TextHelper;
import info.fenrivio.mobile.activities.crossreference.MessageCrossReferencesActivity;
import info.fenrivio.mobile.business.BibleHighlightBo;
import info.fenrivio.mobile.database.BibleBookmarkDao;
import info.fenrivio.mobile.database.InfobaseMarkerProvider;
import info.fenrivio.mobile.dialogs.TextActionsDialog;
import info.fenrivio.mobile.exceptions.JnException;
import info.fenrivio.mobile.infobase.BibleInfobase;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.BiblePosition;
import info.fenrivio.mobile.util.BibleResources;
import info.fenrivio.mobile.util.UiHelper;
import info.fenrivio.mobile.valueobject.BibleBookmarkVo;
import info.fenrivio.mobile.valueobject.InfobaseMarker;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Passes itself as the listener when it opens TextActionsDialog, so the dialog's actions work on
 * the verses held in mResultsInfo.
 */
public class BibleFragment extends InfobaseFragment implements TextActionsDialog.TextActionsDialogListener {

    /**
     * Set only from the fragment arguments when there is no saved state; onCreateView uses it as
     * its second choice of start position.
     */
    private InfobaseMarker mMarker;
    /**
     * Verse id the loaded page scrolls to on load; onPostExecute resets it to the block whose
     * first verse equals mVerseNumber.
     */
    private long mVerseId;
    private int mVertOffset;
    /**
     * Chapter is addressed two ways: moveTo(int, int, int) queries by chapterNum and moveTo(long,
     * int, int, String) by chapterId. onPostExecute copies both from the first result so they
     * agree after every load.
     */
    private int mChapterNum;
    private long mChapterId;
    private int mVerseNumber;
    /**
     * Set by navigation calls right after they start the task; onPostExecute runs later on the
     * same UI thread, so it still sees the flag, reads it, and resets it.
     */
    private boolean notifyMove;
    /**
     * A single instance reused for every chapter load; onPostExecute reads its error state, which
     * doInBackground fills in because execute receives this same object.
     */
    private JnSearchProperties mSearchProps = new JnSearchProperties();
    /**
     * Detached while a chapter loads and reattached in onPostExecute, so swipes cannot start a
     * second load mid-load.
     */
    private View.OnTouchListener swipeListener;
    private BibleResultsInfo mResultsInfo;

    /**
     * Saved state takes precedence over the arguments, and on restore mMarker stays null. Ids
     * default to 0, which onCreateView treats as unset because it tests them with > 0.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (bundle != null) {
            // In this case, *only* restore user preferences, but do not move
            this.mVerseId = bundle.getLong("verseId", 0);
            this.mVertOffset = bundle.getInt("vertOffset", 0);
            this.mChapterNum = bundle.getInt("chapterNum", 1);
            this.mChapterId = bundle.getLong("chapterId", 0);
            this.mVerseNumber = bundle.getInt("verse", 1);
        } else {
            // Set starting paragraph here.
            this.mMarker = getArguments().getParcelable("infobaseMarker");
            this.mVerseId = getArguments().getLong("verseId", 0);
            this.mVertOffset = getArguments().getInt("vertOffset", 0);
            this.mChapterNum = getArguments().getInt("chapterNum", 1);
            this.mChapterId = getArguments().getLong("chapterId", 0);
            this.mVerseNumber = getArguments().getInt("verse", 1);
        }

        // Rebuilt on every creation, so a verse selection does not survive recreation.
        mResultsInfo = new BibleResultsInfo();
        mSearchProps.setPageSize(999);   // Basically fetch whole chapter
    }

    /**
     * Keys match the ones onCreate reads back. mMarker and the selection are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putLong("verseId", this.mVerseId);
        bundle.putInt("vertOffset", this.mVertOffset);
        bundle.putInt("chapterNum", this.mChapterNum);
        bundle.putLong("chapterId", this.mChapterId);
        bundle.putInt("verse", this.mVerseNumber);
    }

    /**
     * Picks the start position in priority order: verse id, marker, chapter id with the base's
     * search text, the saved marker for this infobase, then mChapterNum/mVerseNumber. Example: a
     * restored fragment with mVerseId 0 and mChapterId 5 has a null mMarker, so it loads chapter
     * id 5 at the saved verse.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Exposes WebViewInterface to the page's script under the name "Android"; topVerse,
        // onSelectVerse and onClickXref are reached through it.
        getWebView().addJavascriptInterface(new WebViewInterface(), "Android");

        // A left swipe means next chapter on left-to-right devices and previous chapter on
        // right-to-left ones, so the swipe direction follows reading order.
        swipeListener = new JnSwipeListener(getActivity()) {
            public void onLeftSwipe() {
                if (UiHelper.isDeviceRightToLeft(getActivity()))
                    swipePrevChapter();
                else
                    swipeNextChapter();
            }

            public void onRightSwipe() {
                if (UiHelper.isDeviceRightToLeft(getActivity()))
                    swipeNextChapter();
                else
                    swipePrevChapter();
            }
        };

        if (this.mVerseId > 0) {
            this.moveTo(this.mVerseId, this.mVertOffset);
        } else if (this.mMarker != null) {
            this.moveTo(this.mMarker);
        } else if (this.mChapterId > 0) {
            this.moveTo(this.mChapterId, this.mVerseNumber, getSearchText());
        } else {
            // Check for saved marker for this Bible book
            InfobaseMarkerProvider markerProvider = new InfobaseMarkerProvider(getActivity());
            InfobaseMarker marker = markerProvider.find(getInfobaseCode());
            if (marker != null) {
                moveTo(marker);
            } else {
                // No saved marker found, just move to beginning
                moveTo(this.mChapterNum, this.mVerseNumber, this.mVertOffset);
            }
        }

        return rootView;
    }

    /**
     * Advances only while mChapterNum is below the infobase's title count; at the last chapter the
     * swipe does nothing.
     */
    private void swipeNextChapter() {
        InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
        InfobaseVo infobase = infobaseManager.getInfobaseVo(getInfobaseCode());

        if (mChapterNum < infobase.getTitleCount()) {
            clearSelectedVerses();
            // The pre-increment changes the field before moveTo(int) stores the same value again.
            moveTo(++mChapterNum);
        }
    }

    /**
     * Chapter numbers are treated as starting at 1, so a swipe at chapter 1 is ignored.
     */
    private void swipePrevChapter() {
        if (mChapterNum > 1) {
            clearSelectedVerses();
            moveTo(--mChapterNum);
        }
    }

    /**
     * Shows a toast and stops when nothing is selected; otherwise the dialog title is the
     * reference built from every verse covered by the selected blocks.
     */
    public void openActionsDialog() {
        if (mResultsInfo.getSelectedVersesCount() == 0) {
            String text = getResources().getString(R.string.text_actions_select_text_first);
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            return;
        }

        String title = buildBibleReference(mResultsInfo);
        TextActionsDialog dlg = TextActionsDialog.newInstance(getActivity(), this);
        dlg.setTitle(title);
        dlg.show();
    }

    /**
     * Fills an HTML and a plain-text builder side by side and places both in a single clip, with
     * the text used as the plain alternative.
     */
    public void onCopySelection() {
        StringBuilder html = new StringBuilder();
        StringBuilder text = new StringBuilder();

        // Only the selected verses are copied; with no selection just the empty document is copied.
        html.append("<!DOCTYPE html><html><head>").append("<body>");

        if (mResultsInfo.getSelectedVersesCount() > 0) {
            buildClipboardResults(mResultsInfo, html, text);
            // The Java-side selection is cleared right away, but the page's marks are removed by
            // posting a runnable to the view, so the script call runs later from the UI thread
            // queue.
            clearSelectedVerses();
            getView().post(new DeselectHighlightedVersesRunnable());
        }

        html.append("</body></html>");

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newHtmlText("HTML Text", text, html.toString());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Uses the current mChapterId with referencedVerses, which holds every verse of each selected
     * block, not only the first verses.
     */
    private String buildBibleReference(BibleResultsInfo info) {
        return buildBibleReference(mChapterId, info.getReferencedVerses());
    }

    /**
     * Returns null when the infobase code resolves to no Bible infobase. Otherwise the chapter id
     * is mapped to a book and chapter number, and the verse list is formatted into a reference.
     */
    private String buildBibleReference(long chapterId, List<Integer> referencedVerses) {
        InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
        BibleInfobase infobase = infobaseManager.getBibleInfobase(getInfobaseCode());
        if (infobase == null) {
            return null;
        }

        BiblePosition position = infobase.biblePosition(chapterId);
        BibleResources resourceHelper = BibleResources.getInstance();
        return resourceHelper.buildVerseReference(infobase.getBookName(position.getBookId()), position.getChapter(), referencedVerses);
    }

    /**
     * Adds the current verse id to the base class's state bundle.
     */
    @Override
    public Bundle getState() {
        Bundle state = super.getState();
        state.putLong("verseId", this.mVerseId);
        return state;
    }

    /**
     * Order matters. markSelectedVerses writes the color into the in-memory results and clears the
     * selection. The two posted runnables then run in order on the UI thread, first repainting the
     * page and then saving the whole result list with its colors.
     */
    public void onColorSelected(int colorIndex) {
        if (mResultsInfo.getSelectedVersesCount() > 0) {
            mResultsInfo.markSelectedVerses(colorIndex);
            getView().post(new ShowHighlightColorRunnable(colorIndex));
            getView().post(new StoreHighlightColorRunnable());
        }
    }

    /**
     * The bookmark goes to the lowest selected first verse; getBookmarkVerse returns 0 when
     * nothing is selected. Example: selected blocks starting at 7 and 3 bookmark verse 3, and the
     * reference lists every verse of that block.
     */
    public void onCreateBookmark() {
        int bookmarkVerse = mResultsInfo.getBookmarkVerse();
        if (bookmarkVerse == 0) {
            return;
        }

        JnBibleSearchResult searchResult = mResultsInfo.getResult(bookmarkVerse);
        String sourceText = TextHelper.formatContent(searchResult.getContent());

        BibleBookmarkVo bookmarkVo = new BibleBookmarkVo();
        bookmarkVo.setInfobaseCode(getInfobaseCode());
        bookmarkVo.setReference(buildBibleReference(mChapterId, searchResult.verses()));
        bookmarkVo.setSourceText(sourceText);
        bookmarkVo.setChapterId(mChapterId);
        bookmarkVo.setVerseNumber(bookmarkVerse);

        BibleBookmarkDao bookmarkDao = new BibleBookmarkDao(getActivity());
        bookmarkDao.create(bookmarkVo);

        clearSelectedVerses();
        getView().post(new DeselectHighlightedVersesRunnable());
    }

    /**
     * Clears only the Java-side lists; the page's selection marks are removed separately by
     * DeselectHighlightedVersesRunnable.
     */
    private void clearSelectedVerses() {
        mResultsInfo.clearSelectedVerses();
    }

    /**
     * Looks the verse id up with a fresh BibleQuerySearch. If any exception is thrown, the
     * exception message is returned in place of the title.
     */
    @Override
    protected String referenceTitle(long verseId) {
        try {
            BibleQuerySearch searcher = new BibleQuerySearch(getActivity(), getInfobaseCode());
            JnBibleSearchResult searchResult = searcher.findByVerseId((int) verseId);
            BibleResources resourceHelper = BibleResources.getInstance();
            return resourceHelper.buildVerseReference(searchResult.getBookName(),
                    searchResult.getChapter(),
                    searchResult.verses());
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Returns null if building the intent throws. The current chapter id goes with it so the
     * navigation screen receives the chapter being read.
     */
    @Override
    protected Intent getTableOfContentsIntent() {
        try {
            InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
            InfobaseVo infobase = infobaseManager.getInfobaseVo(getInfobaseCode());

            Intent intent = new Intent(getActivity(), BibleNavActivity.class);
            intent.putExtra("fragmentTag", getFragmentTag());
            intent.putExtra("infobaseCode", getInfobaseCode());
            intent.putExtra("languageCode", infobase.getLanguageCode());
            intent.putExtra("chapterId", mChapterId);
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected Intent getBookmarksIntent() {
        Intent intent = new Intent(getActivity(), BibleBookmarkActivity.class);
        intent.putExtra("fragmentTag", getFragmentTag());
        intent.putExtra("infobaseCode", getInfobaseCode());
        return intent;
    }

    @Override
    protected Intent getSearchIntent() {
        Intent intent = new Intent(getActivity(), BibleSearchActivity.class);
        intent.putExtra("fragmentTag", getFragmentTag());
        intent.putExtra("infobaseCode", getInfobaseCode());
        return intent;
    }

    /**
     * Same shape as the table-of-contents intent but without a chapter id; returns null if
     * building it throws.
     */
    @Override
    protected Intent getCrossReferenceIntent() {
        try {
            InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
            InfobaseVo infobase = infobaseManager.getInfobaseVo(getInfobaseCode());

            Intent intent = new Intent(getActivity(), MessageCrossReferencesActivity.class);
            intent.putExtra("fragmentTag", getFragmentTag());
            intent.putExtra("infobaseCode", getInfobaseCode());
            intent.putExtra("languageCode", infobase.getLanguageCode());
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Called by the page's script through the name registered in onCreateView. WebView runs these
     * methods on its own thread rather than the UI thread, and they write fields that UI-thread
     * code also reads.
     */
    public class WebViewInterface {
        // This captures the scroll event and passes the top visible verse back to BibleFragment
        @JavascriptInterface
        public void topVerse(int verse, int verseId, int vertOffset) {
            // The fields are updated first because saveInfobaseMarker builds the marker from them.
            mVerseNumber = verse;
            mVerseId = verseId;
            mVertOffset = vertOffset;

            saveInfobaseMarker();

            // verseId is stored with putInt here, which matches the getInt read in scrollTo.
            Bundle bundle = new Bundle();
            bundle.putInt("verse", verse);
            bundle.putInt("verseId", verseId);
            bundle.putInt("vertOffset", vertOffset);
            onScrollTo(bundle);
        }

        /**
         * verse is the block's first verse, passed in by the onclick written in
         * formatSearchResult.
         */
        @JavascriptInterface
        public void onSelectVerse(int verse, boolean isSelected) {
            if (isSelected) {
                mResultsInfo.addSelectedVerse(verse);
            } else {
                mResultsInfo.removeSelectedVerse(verse);
            }
        }

        /**
         * xrefSet is the comma-joined verseIds string written into the xref icon's onclick.
         * Example: "101,102" becomes {101, 102} before it is handed to the base class with this
         * fragment's tag.
         */
        @JavascriptInterface
        public void onClickXref(String xrefSet) {
            // The xrefSet is in the form of: id1,id2,id3, etc. ...so the set needs to be decoded
            String[] xrefIdStrings = xrefSet.split(",");
            long[] xrefIds = new long[xrefIdStrings.length];

            for (int i = 0; i < xrefIdStrings.length; i++) {
                xrefIds[i] = JnNumberUtil.getLongValue(xrefIdStrings[i]);
            }

            BibleFragment.this.onClickXref(getFragmentTag(), xrefIds);
        }
    }

    protected void scrollTo(Bundle bundle) {
        // Scrolls the already loaded chapter to the verse id given in the bundle.
        int verseId = bundle.getInt("verseId", 0);

        if (verseId == 0) {
            return;     // This is unexpected but won't hurt.
        }

        // The fields are updated before scrolling so later state saves and markers report the new
        // position.
        mVerseId = verseId;
        mVertOffset = bundle.getInt("vertOffset", 0);

        // Call from the UI thread.
        getView().postDelayed(new ScrollToVerseRunnable(mVerseId, mVertOffset), 100);
    }

    // Publishes the current verse position to listeners.
    public void notifyMove() {
        Bundle bundle = new Bundle();
        bundle.putLong("verseId", this.mVerseId);
        bundle.putInt("vertOffset", this.mVertOffset);
        onMove(bundle);
    }

    // This is a view-only position: go to this position but don't do any drilldown
    public void navigateTo(Bundle bundle) {
        long chapterId = bundle.getLong("chapterId", 1);
        int verse = bundle.getInt("verse", 1);
        clearSelectedVerses();
        moveTo(chapterId, verse, null);
        notifyMove = true;
    }

    /**
     * Does the same as navigateTo: no search highlighting, and the move is published after the
     * load.
     */
    public void gotoBookmark(Bundle bundle) {
        long chapterId = bundle.getLong("chapterId", 1);
        int verse = bundle.getInt("verse", 1);
        clearSelectedVerses();
        moveTo(chapterId, verse, null);
        notifyMove = true;
    }

    // Drill into and go to the highlight at the specified position
    public void drillInto(Bundle position) {
        long chapterId = position.getLong("chapterId", 1);
        int verse = position.getInt("verse", 1);
        String searchText = position.getString("searchText");
        clearSelectedVerses();
        moveTo(chapterId, verse, searchText);
        notifyMove = true;
    }

    // Sync this view with the verseId and offset specified.
    public void syncWith(Bundle position) {
        long verseId = position.getLong("verseId", 1);
        int vertOffset = position.getInt("vertOffset", 0);
        clearSelectedVerses();
        moveTo(verseId, vertOffset);
    }

    /**
     * Clears the search text and opens the chapter at verse 1 with no offset, marking the move for
     * publication.
     */
    private void moveTo(int chapterNum) {
        setSearchText("");
        moveTo(chapterNum, 1, 0);
        notifyMove = true;
    }

    /**
     * Resolves the verse id to its chapter number and the first verse of its block, then loads by
     * chapter number. Any exception, including a missing infobase, is only logged and nothing
     * loads.
     */
    private void moveTo(long verseId, int vertOffset) {
        InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
        BibleInfobase infobase = infobaseManager.getBibleInfobase(getInfobaseCode());

        setSearchText("");
        try {
            JnBibleSearchResult verse = infobase.findByVerseId(getActivity(), (int) verseId);
            moveTo(verse.getChapterNum(), verse.getFirstVerse(), vertOffset);
        } catch (Exception e) {
            Log.e("BibleFragment#moveTo", e.getMessage(), e);
        }
    }

    /**
     * Queries by chapterNum and leaves mChapterId alone; onPostExecute fills it in from the first
     * result. The highlight text is whatever search text is current, which moveTo(int) and
     * moveTo(long, int) have just cleared.
     */
    private void moveTo(int chapterNum, int verseNum, int vertOffset) {
        this.mChapterNum = chapterNum;
        this.mVerseNumber = verseNum;
        this.mVertOffset = vertOffset;
        mSearchProps.setHighlightSearchText(getSearchText());
        mSearchProps.setQuery(NumericQuery.newIntQuery("chapterNum", this.mChapterNum));
        mSearchProps.setSearchText(null);
        mSearchProps.setPageNumber(1);

        // Swipes are disabled until onPostExecute reattaches swipeListener.
        getWebView().setOnTouchListener(null);
        new SearchResultsTask(getWebView(), mResultsInfo).execute(mSearchProps);
    }

    /**
     * Reads the marker's doc id as chapter id, its block number as verse and its block offset as
     * vertical offset, with no search text.
     */
    private void moveTo(InfobaseMarker marker) {
        moveTo(marker.getDocId(), marker.getBlockNum(), marker.getBlockOffset(), null);
    }

    private void moveTo(long chapterId, int verseNum, String searchText) {
        moveTo(chapterId, verseNum, 0, searchText);
    }

    /**
     * Sets the base's search text and uses it for highlighting; the chapter id is cast to int for
     * the numeric query.
     */
    private void moveTo(long chapterId, int verseNum, int vertOffset, String searchText) {
        this.mChapterId = chapterId;
        this.mVerseNumber = verseNum;
        this.mVertOffset = vertOffset;
        setSearchText(searchText);
        mSearchProps.setHighlightSearchText(searchText);
        mSearchProps.setQuery(NumericQuery.newIntQuery("chapterId", (int) this.mChapterId));
        mSearchProps.setSearchText(null);
        mSearchProps.setPageNumber(1);

        getWebView().setOnTouchListener(null);
        new SearchResultsTask(getWebView(), mResultsInfo).execute(mSearchProps);
    }

    /**
     * The title comes first, then one entry per selected block in verse order, separated by CRLF.
     * Selected verses with no loaded result are skipped without adding a separator. Example: a
     * selection of 5 then 2 is written as 2, then 5.
     */
    private void buildClipboardResults(BibleResultsInfo resultsInfo,
                                       StringBuilder html,
                                       StringBuilder text) {

        String title = buildBibleReference(resultsInfo);
        html.append("<p><b>").append(title).append("</b></p>\r\n\r\n");
        text.append(title).append("\r\n\r\n");

        int i = 0;
        List<Integer> selectedVerses = resultsInfo.getSelectedVerses();
        // Sorts the live selection list in place, not a copy.
        Collections.sort(selectedVerses);
        for (Integer verse : selectedVerses) {
            JnBibleSearchResult result = resultsInfo.getResult(verse);
            if (result == null) {
                continue;
            }

            if (i++ > 0) {
                html.append("\r\n");
                text.append("\r\n");
            }
            html.append(htmlClipboardResult(result));
            text.append(textClipboardResult(result));
        }
    }

    /**
     * Wraps verse numbering and clipboard-formatted content in one paragraph for the HTML part of
     * the clip.
     */
    protected String htmlClipboardResult(JnBibleSearchResult result) {
        String htmlFormat = "<p>%s %s</p>";
        return String.format(htmlFormat,
                HtmlHelper.formatVerseNumbering(result.verses()),
                HtmlHelper.formatClipboardContent(result.getContent()));
    }

    /**
     * The plain-text counterpart: numbering from BibleResources, then the text-formatted content.
     */
    protected String textClipboardResult(JnBibleSearchResult result) {
        String textFormat = "%s %s";
        BibleResources resourceHelper = BibleResources.getInstance();
        return String.format(textFormat,
                resourceHelper.buildVerseNumbering(result.verses()),
                TextHelper.formatContent(result.getContent()));
    }

    private String getCopyrightHtml() {
        InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
        BibleInfobase infobase = infobaseManager.getBibleInfobase(getInfobaseCode());

        if (infobase == null || infobase.getCopyright() == null) {
            return "";
        }

        return "<p class=\"bible-copyright\">" + infobase.getCopyright().replaceAll("\n", "<br/>") + "</p>";
    }

    /**
     * Book name and chapter number, e.g. a book name followed by 3; %d is formatted with the
     * default locale.
     */
    private String buildTitle(JnBibleSearchResult firstResult) {
        return String.format("%s %d", firstResult.getBookName(), firstResult.getChapter());
    }

    /**
     * Runs after every scroll report and after every load. Only SQLException is caught and logged.
     */
    private void saveInfobaseMarker() {
        try {
            InfobaseMarker infobaseMarker = new InfobaseMarker(getInfobaseCode(), mChapterId,
                    mVerseNumber, mVertOffset);
            InfobaseMarkerProvider provider = new InfobaseMarkerProvider(getActivity());
            provider.save(infobaseMarker);
        } catch (SQLException e) {
            Log.e("BibleFragment", e.getMessage());
        }
    }

    /**
     * Calls the page's setHighlightColor through a javascript: URL; Locale.US keeps the number in
     * ASCII digits.
     */
    private class ShowHighlightColorRunnable implements Runnable {
        private int colorIndex;

        public ShowHighlightColorRunnable(int colorIndex) {
            this.colorIndex = colorIndex;
        }

        @Override
        public void run() {
            String url = String.format(Locale.US, "javascript:setHighlightColor(%d);", colorIndex);
            getWebView().loadUrl(url);
        }
    }

    /**
     * Saves every loaded result, not just the recolored ones, under the current infobase code.
     */
    private class StoreHighlightColorRunnable implements Runnable {
        @Override
        public void run() {
            BibleHighlightBo highlightBo = new BibleHighlightBo(getWebView().getContext());
            highlightBo.saveHighlights(getInfobaseCode(), mResultsInfo.getResultList());
        }
    }

    private class DeselectHighlightedVersesRunnable implements Runnable {
        @Override
        public void run() {
            getWebView().loadUrl("javascript:deselectVerses();");
        }
    }

    /**
     * Captures the id and offset when posted, so later field changes do not alter the scroll
     * target.
     */
    private class ScrollToVerseRunnable implements Runnable {
        private long verseId;
        private int vertOffset;

        public ScrollToVerseRunnable(long verseId, int vertOffset) {
            this.verseId = verseId;
            this.vertOffset = vertOffset;
        }

        @Override
        public void run() {
            getWebView().loadUrl(String.format(Locale.US, "javascript:scrollToVerseId(%d, %d);", verseId, vertOffset));
        }
    }

    /**
     * Index and selection for the loaded chapter. resultArray maps each block's first verse to its
     * result. selectedVerses holds the first verses of selected blocks, and referencedVerses holds
     * every verse those blocks cover. Example: selecting a block covering 4–5 gives selected [4]
     * and referenced [4, 5].
     */
    private class BibleResultsInfo {
        private List<JnBibleSearchResult> resultList = new ArrayList<>();
        private SparseArray<JnBibleSearchResult> resultArray = new SparseArray<>();
        private List<Integer> referencedVerses = new ArrayList<>();
        private List<Integer> selectedVerses = new ArrayList<>();

        /**
         * A number that starts no loaded block is ignored. Selecting the same block twice adds its
         * verses twice.
         */
        public void addSelectedVerse(Integer verseNum) {
            JnBibleSearchResult searchResult = resultArray.get(verseNum);
            if (searchResult != null) {
                selectedVerses.add(searchResult.getFirstVerse());
                referencedVerses.addAll(searchResult.verses());
            }
        }

        /**
         * removeAll with the block's verses drops every copy of the first verse from
         * selectedVerses and of each covered verse from referencedVerses.
         */
        public void removeSelectedVerse(Integer verseNum) {
            JnBibleSearchResult searchResult = resultArray.get(verseNum);
            if (searchResult != null) {
                selectedVerses.removeAll(searchResult.verses());
                referencedVerses.removeAll(searchResult.verses());
            }
        }

        public int getSelectedVersesCount() {
            return selectedVerses.size();
        }

        /**
         * Returns the smallest selected first verse, or 0 when the selection is empty.
         */
        public int getBookmarkVerse() {
            int bookmarkVerse = 0;
            for (Integer verseNum : selectedVerses) {
                if (bookmarkVerse == 0) {
                    bookmarkVerse = verseNum;
                } else {
                    bookmarkVerse = Math.min(bookmarkVerse, verseNum);
                }
            }

            return bookmarkVerse;
        }

        /**
         * The selection is cleared after coloring, so a second color choice without a new
         * selection changes nothing.
         */
        public void markSelectedVerses(int colorIndex) {
            // For each selected verse result, set the highlight color
            for (int verseNum : selectedVerses) {
                JnBibleSearchResult searchResult = resultArray.get(verseNum);
                searchResult.setHighlightColorIndex(colorIndex);
            }

            clearSelectedVerses();
        }

        // Clear the selection state/marks, but don't actually change the verse highlights: This is meant
        // to be used only after the results have been either marked with a color, or cleared.
        private void clearSelectedVerses() {
            selectedVerses.clear();
            referencedVerses.clear();
        }

        public JnBibleSearchResult getResult(Integer verseNum) {
            return resultArray.get(verseNum);
        }

        public List<JnBibleSearchResult> getResultList() { return resultList; }

        /**
         * Replaces the list and rebuilds the first-verse index from scratch, so lookups never
         * reach results from the previous chapter.
         */
        public void setResultList(List<JnBibleSearchResult> results) {
            resultList = results;
            resultArray.clear();
            for (JnBibleSearchResult result : resultList) {
                resultArray.append(result.getFirstVerse(), result);
            }
        }

        public List<Integer> getSelectedVerses() {
            return selectedVerses;
        }

        public List<Integer> getReferencedVerses() {
            return referencedVerses;
        }
    }

    /**
     * The constructor blanks the WebView at once, so the old chapter disappears while the new one
     * loads.
     */
    private class SearchResultsTask extends AsyncTask<JnSearchProperties, Integer, List<JnBibleSearchResult>> {
        private WebView webView;
        private BibleResultsInfo resultsInfo;

        private SearchResultsTask(WebView webView, BibleResultsInfo resultsInfo) {
            this.webView = webView;
            this.resultsInfo = resultsInfo;
            webView.loadDataWithBaseURL(null, "", HtmlHelper.MIME_TYPE, HtmlHelper.ENCODING, null);
        }

        @Override
        protected List<JnBibleSearchResult> doInBackground(JnSearchProperties... params) {
            // Returns null when the fragment is detached; onPostExecute also checks for a detached
            // fragment before it uses the results.
            FragmentActivity callerActivity = getActivity();
            if (callerActivity == null) {
                return null;
            }

            // Show the busy indicator on the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showBusy(true);
                }
            });

            JnSearchProperties searchProps = params[0];
            searchProps.clearError();
            // Forced again here, so every load fetches the whole chapter in one page regardless of
            // earlier settings.
            searchProps.setPageSize(999);

            List<JnBibleSearchResult> results;
            // A missing query yields an empty list and a record count of 0, with no search run.
            if (searchProps.getQuery() == null) {
                results = new ArrayList<>();
                searchProps.setRecordCount(0);
            } else {
                publishProgress(0);
                InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
                infobaseManager.openInfobase(getInfobaseCode());

                try {
                    // The chapter search runs off the UI thread.
                    BibleQuerySearch bibleSearch = new BibleQuerySearch(callerActivity, getInfobaseCode());
                    results = bibleSearch.browse(searchProps);
                    searchProps.setRecordCount(bibleSearch.getNumTotalHits());
                } catch (JnException e) {
                    searchProps.setErrMsg(getActivity().getResources().getString(e.getMessageId()));
                    results = new ArrayList<>();
                    searchProps.setRecordCount(0);
                } catch (Exception e) {
                    searchProps.setErrMsg(e.getMessage());
                    results = new ArrayList<>();
                    searchProps.setRecordCount(0);
                }
            }

            return results;
        }

        @Override
        protected void onPostExecute(List<JnBibleSearchResult> results) {
            FragmentActivity activity = getActivity();

            if (activity == null) {
                showBusy(false);
                return;
            }

            // Load any highlights
            BibleHighlightBo highlightBo = new BibleHighlightBo(activity);
            // Highlights are merged into the results before they are indexed and rendered, so
            // formatSearchResult sees each block's color.
            highlightBo.loadHighlights(getInfobaseCode(), results);
            resultsInfo.setResultList(results);

            int resultNum = 0;
            StringBuilder html = new StringBuilder();
            StringBuilder htmlContent = new StringBuilder();
            if (mSearchProps.hasError()) {
                htmlContent.append(mSearchProps.getErrMsg());
            } else if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    JnBibleSearchResult result = results.get(i);

                    // Example: a requested verse 1 sets mVerseId to the id of the block starting
                    // at verse 1. If no block starts at mVerseNumber, mVerseId keeps its earlier
                    // value and the onload scroll targets that.
                    if (mVerseNumber == result.getFirstVerse()) {
                        mVerseId = result.getVerseId();
                    }

                    // Only the first result sets the chapter fields and the title.
                    if (resultNum == 0) {
                        mChapterId = result.getChapterId();
                        mChapterNum = result.getChapterNum();
                        setTitleText(buildTitle(result));
                    }

                    htmlContent.append(formatSearchResult(result, resultNum++));
                }

                htmlContent.append(getCopyrightHtml());
            } else {
                setTitleText("");
                htmlContent.append("<h2>")
                        .append(getResources().getString(R.string.bible_chapter_missing))
                        .append("</h2>");
            }

            // The lang attribute comes from the infobase's language code.
            html.append(String.format("<!DOCTYPE html><html lang=\"%s\"><head>",
                    getInfobaseVo().getLanguageCode()));
            html.append(UiHelper.htmlStyle(getActivity(), isRightToLeft()));
            html.append(UiHelper.javaScript(getActivity()));
            html.append("<title>Message Hub</title>");
            // Scrolling runs the page's scrollWatch, and loading scrolls to the stored verse id
            // and offset.
            html.append("</head><body").append(" onscroll=\"scrollWatch();\"");
            html.append(String.format(Locale.US, " onload=\"scrollToVerseId(%d,%d)\"", mVerseId, mVertOffset));
            html.append(">");
            html.append(htmlContent);
            html.append("</body></html>");
            webView.loadDataWithBaseURL(null, html.toString(), HtmlHelper.MIME_TYPE, HtmlHelper.ENCODING, null);
            webView.setOnTouchListener(swipeListener);

            // Publish the move only when requested, not bypassed, and the chapter was found.
            if (!isBypassMoveNotification() && notifyMove && resultNum > 0) {
                notifyMove();
            }

            // The marker is saved after every load, then the one-shot flags are reset whether or
            // not a move was published.
            saveInfobaseMarker();
            notifyMove = false;
            clearBypassMoveNotification();
            showBusy(false);
        }

        /**
         * Builds one block: a div with id v plus the first verse, an anchor per verse id, an
         * optional xref icon, a highlight span h## whose class carries the color when the index is
         * above 0, and a selectable span s## whose onclick reports the first verse.
         */
        protected String formatSearchResult(JnBibleSearchResult result, int index) {
            StringBuilder item = new StringBuilder();
            int firstVerse = result.getFirstVerse();

            item.append("<div class='verseBlock results-item' id='v").append(firstVerse).append("'>");
            // A block may hold several verses: each verse id gets its own anchor so it can be
            // scrolled to, while the block itself has the id of its first verse (v##).
            for (int verseId : result.verseIds()) {
                item.append(String.format("<a id='vid%s'></a>", verseId));
            }

            // Add the cross reference icon for this verse block, if needed
            if (result.getBlockIdCount() > 0) {
                String plus = "+";
                int idCount = result.getBlockIdCount();
                if (idCount > 99) {
                    idCount = 99;
                } else {
                    plus = "";
                }

                // The joined verse ids are passed back through onClickXref, which splits them on
                // commas.
                String refs = TextUtils.join(",", result.verseIds());
                item.append(String.format(Locale.US, "<div class='xrefIcon' onclick=\"onClickXref('%s')\">", refs));
                item.append(String.format(Locale.US, "(%d%s)</div>", idCount, plus));
            }

            item.append("<p class=\"verse-block\">");
            item.append(HtmlHelper.formatVerseNumbering(result.verses())).append(" ");
            item.append("<span id=\"h").append(firstVerse).append("\"");
            if (result.getHighlightColorIndex() > 0) {
                item.append(" class=\"highlight").append(result.getHighlightColorIndex()).append("\"");
            }
            item.append(">");
            item.append("<span id=\"s").append(firstVerse).append("\"");
            // The selected class is rebuilt from the current selection, so a re-render keeps the
            // verses that are still selected marked.
            item.append(" class=\"" + ((resultsInfo.getSelectedVerses().contains(firstVerse) ? "selectable selected" : "selectable")) + "\"");
            item.append(" onclick=\"onSelectVerse(this,").append(firstVerse).append(")\">");
            item.append(HtmlHelper.formatContent(result.getContent()));
            item.append("</span></span></p></div>");

            return item.toString();
        }
    }
}
