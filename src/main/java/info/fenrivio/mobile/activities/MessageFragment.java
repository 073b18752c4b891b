/*
 * Shows one message of an infobase in a WebView as a list of numbered blocks, and keeps track of
 * the reading position. Every way of getting there ends in a moveTo overload: restored state,
 * fragment arguments, a stored marker, or a navigate, drill or sync bundle. That overload writes
 * the target into the position fields, puts an exact-match numeric query on the shared
 * mSearchProps and starts a SearchResultsTask. The task blanks the page and runs the query off the
 * main thread. It then rebuilds the HTML with an onload scroll to the target block, saves a marker
 * and may report the move. Page JavaScript calls back through WebViewInterface, which updates
 * mBlockNum and mVertOffset from scrolling and saves the marker again.
 */
package info.fenrivio.mobile.activities;

import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.rentarel.searchengine.JnMessageSearchResult;
import com.rentarel.searchengine.JnSearchProperties;
import com.rentarel.searchengine.util.JnNumberUtil;

import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.MessageQuerySearch;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.TextHelper;
import info.fenrivio.mobile.activities.crossreference.BibleCrossReferencesActivity;
import info.fenrivio.mobile.database.InfobaseMarkerProvider;
import info.fenrivio.mobile.dialogs.TextActionsDialog;
import info.fenrivio.mobile.exceptions.JnException;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.UiHelper;
import info.fenrivio.mobile.valueobject.InfobaseMarker;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.search.NumericRangeQuery;

public class MessageFragment extends InfobaseFragment
        implements TextActionsDialog.TextActionsDialogListener {
    private static final int DEFAULT_MESSAGE_NUM = 1;
    private static final int DEFAULT_BLOCK_NUM = 1;
    /**
     * Zero means no message id is known; onCreateView only moves by id when mMessageId is above
     * this, and bundle readers default to this plus one.
     */
    private static final int DEFAULT_MESSAGE_ID = 0;

    /**
     * Holds the list from the most recent render; onPostExecute replaces it each time.
     */
    private MessageResultsInfo mResultsInfo;
    private int mMessageNum;
    private int mBlockNum;
    /**
     * Offset inside the target block, handed to the page's scrollToVerseId together with the block
     * number.
     */
    private int mVertOffset;
    private long mMessageId;
    /**
     * Number of blocks rendered by the last onPostExecute, zero before any render; scrollTo
     * rejects block numbers above it.
     */
    private int mBlockCount;
    /**
     * Set by navigateTo and drillInto after they start a task, read by onPostExecute to decide
     * whether to call notifyMove(), then cleared there.
     */
    private boolean notifyMove;
    /**
     * Comes only from the arguments on first creation; it is not saved, so after a restore it
     * stays null and the saved mMessageId is used instead.
     */
    private InfobaseMarker mMarker;

    /**
     * One instance is reused by every moveTo; each call overwrites its query, highlight text and
     * page number before starting a new task.
     */
    private JnSearchProperties mSearchProps = new JnSearchProperties();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment returns to its last position
        // rather than to the one it was first opened with.
        if(savedInstanceState != null) {
            mMessageId = savedInstanceState.getLong("messageId", DEFAULT_MESSAGE_ID);
            mVertOffset = savedInstanceState.getInt("vertOffset", 0);
            mMessageNum = savedInstanceState.getInt("messageNum", DEFAULT_MESSAGE_NUM);
            mBlockNum = savedInstanceState.getInt("blockNum", DEFAULT_BLOCK_NUM);
        } else {
            mMarker = getArguments().getParcelable("infobaseMarker");
            mMessageId = getArguments().getLong("messageId", DEFAULT_MESSAGE_ID);
            mVertOffset = getArguments().getInt("vertOffset", 0);
            mMessageNum = getArguments().getInt("messageNum", DEFAULT_MESSAGE_NUM);
            mBlockNum = getArguments().getInt("blockNum", DEFAULT_BLOCK_NUM);
        }

        mResultsInfo = new MessageResultsInfo();
        // The task raises this to 9999 before each browse, so this value is overwritten before any
        // search runs.
        mSearchProps.setPageSize(999);
    }

    /**
     * Saves the full position, including vertOffset, under the same keys onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("messageId", mMessageId);
        outState.putInt("vertOffset", mVertOffset);
        outState.putInt("messageNum", mMessageNum);
        outState.putInt("blockNum", mBlockNum);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        WebView webView = getWebView();
        // Page JavaScript reaches the WebViewInterface methods under the name "Android"; the
        // bridge is added before any moveTo loads content.
        webView.addJavascriptInterface(new WebViewInterface(), "Android");

        // Start position in order of preference: a known message id, then a marker argument, then
        // the marker stored for this infobase, then the message number (default message 1, block
        // 1). For example, a first open with no arguments and no stored marker runs moveTo(1, 1)
        // by message number.
        if(mMessageId > DEFAULT_MESSAGE_ID) {
            moveTo(mMessageId, mBlockNum, mVertOffset, getSearchText());
        } else if (mMarker != null){
            moveTo(mMarker);
        } else {
            InfobaseMarkerProvider infobaseMarkerProvider = new InfobaseMarkerProvider(getActivity());
            InfobaseMarker marker = infobaseMarkerProvider.find(getInfobaseCode());
            if (marker != null) {
                moveTo(marker);
            } else {
                moveTo(mMessageNum, mBlockNum);
            }
        }

        return view;
    }

    @Override
    public String getInfobaseTitle() {
        // The title is the infobase's language code in upper case; any exception while looking it
        // up falls back to the superclass title.
        try {
            return InfobaseManager.getInstance(getActivity())
                    .getInfobaseVo(getInfobaseCode())
                    .getLanguageCode()
                    .toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            return super.getInfobaseTitle();
        }
    }

    @Override
    protected String referenceTitle(long blockId) {
        // Finds the message holding the block and formats it as "refNum title"; on failure the
        // exception message is returned as the title text.
        try {
            MessageQuerySearch messageQuerySearch = new MessageQuerySearch(getActivity(), getInfobaseCode());
            JnMessageSearchResult result = messageQuerySearch.findByBlockId(blockId);
            return buildTitle(result);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    protected Intent getTableOfContentsIntent() {
        try {
            // Passes the current message id so the navigation screen knows which message is open;
            // returns null if building the intent throws.
            Intent intent = new Intent(getActivity(), MessageNavActivity.class);
            intent.putExtra("fragmentTag", getFragmentTag());
            intent.putExtra("infobaseCode", getInfobaseCode());
            intent.putExtra("messageId", mMessageId);
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected Intent getBookmarksIntent() {
        Intent intent = new Intent(getActivity(), MessageBookmarkActivity.class);
        intent.putExtra("fragmentTag", getFragmentTag());
        intent.putExtra("infobaseCode", getInfobaseCode());
        return intent;
    }

    @Override
    protected Intent getSearchIntent() {
        Intent intent = new Intent(getActivity(), MessageSearchActivity.class);
        intent.putExtra("fragmentTag", getFragmentTag());
        intent.putExtra("infobaseCode", getInfobaseCode());
        return intent;
    }

    @Override
    protected Intent getCrossReferenceIntent() {
        try {
            // The cross-reference screen also receives the infobase's language code; any failure
            // returns null instead of an intent.
            InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());
            InfobaseVo infobaseVo = infobaseManager.getInfobaseVo(getInfobaseCode());
            Intent intent = new Intent(getActivity(), BibleCrossReferencesActivity.class);
            intent.putExtra("fragmentTag", getFragmentTag());
            intent.putExtra("infobaseCode", getInfobaseCode());
            intent.putExtra("languageCode", infobaseVo.getLanguageCode());
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extends the superclass state with the message id, message number and block number.
     */
    public Bundle getState() {
        Bundle bundle = super.getState();
        bundle.putLong("messageId", mMessageId);
        bundle.putInt("messageNum", mMessageNum);
        bundle.putInt("blockNum", mBlockNum);
        return bundle;
    }

    @Override
    protected void scrollTo(Bundle bundle) {
        // Applies only to the message currently shown. A block number of 0 or a missing one is
        // ignored, and so is any number above mBlockCount; with 40 blocks rendered, 41 does
        // nothing.
        long messageId = bundle.getLong("messageId", DEFAULT_MESSAGE_ID);
        if(messageId != mMessageId) return;
        int blockNum = bundle.getInt("blockNum", 0);
        if (blockNum == 0) return;
        if (blockNum > 0 && blockNum <= mBlockCount) {
            mBlockNum = blockNum;
            mVertOffset = bundle.getInt("vertOffset", 0);
            // The scroll runs as page JavaScript, posted to the view 100 ms later.
            getView().postDelayed(new ScrollToVerseRunnable(mBlockNum, mVertOffset), 100);
        }
    }

    /**
     * Reports the current position through onMove, using the same keys that syncWith and drillInto
     * read, plus the current search text.
     */
    public void notifyMove() {
        Bundle bundle = new Bundle();
        bundle.putLong("messageId", mMessageId);
        bundle.putInt("blockNum", mBlockNum);
        bundle.putInt("vertOffset", mVertOffset);
        bundle.putString("searchText", getSearchText());
        onMove(bundle);
    }

    @Override
    public void navigateTo(Bundle bundle) {
        // A missing messageId defaults to 1, not 0. Navigation always lands at the top of the
        // block with no highlight, and the render that follows reports the move because notifyMove
        // is set.
        long messageId = bundle.getLong("messageId", DEFAULT_MESSAGE_ID + 1);
        int blockNum = bundle.getInt("blockNum", DEFAULT_BLOCK_NUM);
        moveTo(messageId, blockNum, 0, null);
        notifyMove = true;
    }

    @Override
    public void drillInto(Bundle bundle) {
        // Like navigateTo, but it also carries the offset within the block and the text to
        // highlight.
        long messageId = bundle.getLong("messageId", DEFAULT_MESSAGE_ID + 1);
        int blockNum = bundle.getInt("blockNum", DEFAULT_BLOCK_NUM);
        int vertOffset = bundle.getInt("vertOffset", 0);
        String searchText = bundle.getString("searchText");
        moveTo(messageId, blockNum, vertOffset, searchText);
        notifyMove = true;
    }

    @Override
    public void syncWith(Bundle bundle) {
        // Same target handling as drillInto, but notifyMove is not set, so the resulting render
        // does not call notifyMove().
        long messageId = bundle.getLong("messageId", DEFAULT_MESSAGE_ID + 1);
        int blockNum = bundle.getInt("blockNum", DEFAULT_BLOCK_NUM);
        int vertOffset = bundle.getInt("vertOffset", 0);
        String searchText = bundle.getString("searchText");
        moveTo(messageId, blockNum, vertOffset, searchText);
    }

    /**
     * Looks a message up by its number rather than its id. mMessageId is left as it is until
     * onPostExecute copies it from the first result.
     */
    private void moveTo(int messageNum, int blockNum) {
        mMessageNum = messageNum;
        mBlockNum = blockNum;
        mVertOffset = 0;
        mSearchProps.setSearchText("");

        // Both ends are inclusive and equal, so only the one message number matches.
        NumericRangeQuery<Integer> query = NumericRangeQuery.newIntRange(
                "messageNum",
                mMessageNum,
                mMessageNum,
                true,
                true);

        mSearchProps.setQuery(query);
        // Unlike the id overload, the highlight comes from the fragment's current search text.
        mSearchProps.setHighlightSearchText(getSearchText());
        mSearchProps.setPageNumber(1);
        // A new task is created on each call; its constructor blanks the WebView at once.
        new SearchResultsTask(getWebView(), mResultsInfo)
                .execute(mSearchProps);
    }

    private void moveTo(InfobaseMarker marker) {
        moveTo(marker.getDocId(), marker.getBlockNum(), marker.getBlockOffset(), null);
    }

    /**
     * Clears the fragment's search text and highlights only the passed searchText, which may be
     * null.
     */
    private void moveTo(long messageId, int blockNum, int blockOffset, String searchText) {
        mMessageId = messageId;
        mBlockNum = blockNum;
        mVertOffset = blockOffset;
        setSearchText("");

        // Inclusive range from the id to itself, so it matches exactly one message id.
        NumericRangeQuery<Long> query = NumericRangeQuery.newLongRange(
                "messageId",
                mMessageId,
                mMessageId,
                true,
                true);

        mSearchProps.setQuery(query);
        mSearchProps.setHighlightSearchText(searchText);
        mSearchProps.setPageNumber(1);
        new SearchResultsTask(getWebView(), mResultsInfo)
                .execute(mSearchProps);
    }

    /**
     * Runs a message query in the background and renders the results as one HTML page. It updates
     * mMessageId, mMessageNum and mBlockCount and the fragment's title as it goes.
     */
    private class SearchResultsTask extends AsyncTask<JnSearchProperties, Integer, List<JnMessageSearchResult>> {
        private WebView webView;
        private MessageResultsInfo resultsInfo;

        private SearchResultsTask(WebView webView, MessageResultsInfo resultsInfo) {
            this.webView = webView;
            this.resultsInfo = resultsInfo;
            // Blanks the page as soon as the task is created, on the calling thread, so the old
            // message is not shown while the search runs.
            webView.loadDataWithBaseURL(null, "", HtmlHelper.MIME_TYPE, HtmlHelper.ENCODING, null);
        }

        @Override
        protected List<JnMessageSearchResult> doInBackground(JnSearchProperties... param) {
            final FragmentActivity activity = getActivity();
            // When the fragment is no longer attached there is no activity, so the search is
            // skipped.
            if(activity == null) return null;

            // doInBackground runs on a worker thread, so the busy indicator is switched on through
            // a main-looper handler.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showBusy(true);
                }
            });

            JnSearchProperties searchProperties = param[0];
            searchProperties.clearError();
            // A large page size lets the single page 1 hold every block of a message.
            searchProperties.setPageSize(9999);

            // A null query skips the search and falls through to an empty list with a record count
            // of 0.
            if (searchProperties.getQuery() != null) {
                publishProgress(0);
                try {
                    // Opens the infobase before querying it.
                    InfobaseManager.getInstance(getActivity()).openInfobase(getInfobaseCode());
                    MessageQuerySearch search = new MessageQuerySearch(activity, getInfobaseCode());
                    List<JnMessageSearchResult> searchResults = search.browse(searchProperties);
                    searchProperties.setRecordCount(search.getNumTotalHits());
                    return searchResults;
                } catch (JnException e) {
                    // JnException carries a string resource id, which is turned into text for
                    // display; other exceptions use their own message.
                    searchProperties.setErrMsg(getActivity().getResources().getString(e.getMessageId()));
                } catch (Exception e) {
                    searchProperties.setErrMsg(e.getMessage());
                }
            }
            // Reached after any error as well; the error text stays in the properties for
            // onPostExecute to show.
            searchProperties.setRecordCount(0);
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<JnMessageSearchResult> resultList) {
            final FragmentActivity activity = getActivity();

            // Detached fragment: only the busy indicator is cleared, and nothing is rendered or
            // saved.
            if(activity == null) {
                showBusy(false);
                return;
            }

            resultsInfo.setResultList(resultList);
            StringBuilder buffer = new StringBuilder();
            StringBuilder contentBuffer = new StringBuilder();
            // Reset here because it counts the blocks of this render, and each block's index comes
            // from it.
            mBlockCount = 0;

            // mSearchProps is the same object each moveTo passed to execute, so its error is this
            // search's error, and the message replaces the content.
            if (mSearchProps.hasError()) {
                contentBuffer.append(mSearchProps.getErrMsg());
            } else {
                // When nothing matches, it falls back to message 1, block 1 and runs a new search.
                // The early return skips rendering, the marker save and showBusy(false); the new
                // task does those. When message 1 itself is missing, the empty page is shown.
                if (resultList.size() <= 0 && !"messageNum".equals(((NumericRangeQuery<?>) mSearchProps.getQuery()).getField())) {
                    Toast.makeText(activity, R.string.message_unavailable, Toast.LENGTH_LONG).show();
                    notifyMove = false;
                    setSearchText("");
                    moveTo(DEFAULT_MESSAGE_NUM, DEFAULT_BLOCK_NUM);
                    return;
                } else {
                    // The first result supplies the message id, number, window title and header.
                    // Each result then becomes one block with index mBlockCount, incremented after
                    // use, so block ids start at 1.
                    for (JnMessageSearchResult result : resultList) {
                        if(mBlockCount == 0) {
                            mMessageId = result.getMessageId();
                            mMessageNum = result.getMessageNum();
                            setTitleText(buildTitle(result));

                            contentBuffer
                                    .append("<div class=\"message-header\">")

                                    .append("<div class='sermonTitle'>")
                                    .append(result.getTitle())
                                    .append("</div>")

                                    .append("<div class='sermonLocation'>")
                                    .append(result.getLocation())
                                    .append("</div>")

                                    .append("<div class='sermonDate'>")
                                    .append(result.getRefNum())
                                    .append("</div>")

                                    .append("</div>");
                        }
                        String content = formatSearchResult(result, mBlockCount++);
                        contentBuffer.append(content);
                    }
                }
            }

            // Falls back to block 1 when nothing rendered or the target lies past the end. For
            // example, mBlockNum 12 in an 8-block message scrolls to block 1, while mVertOffset is
            // kept as it is.
            int blockNum = mBlockNum;
            if(mBlockCount == 0 || mBlockNum > mBlockCount) {
                blockNum = DEFAULT_BLOCK_NUM;
            }

            // Sets the page language from the infobase. The body's onscroll runs scrollWatch, and
            // onload scrolls to the chosen block; Locale.US keeps the numbers in ASCII digits for
            // the script.
            buffer.append(String.format("<!DOCTYPE html><html lang=\"%s\"><head>", getInfobaseVo().getLanguageCode()))
                    .append(UiHelper.htmlStyle(activity, isRightToLeft()))
                    .append(UiHelper.javaScript(activity))
                    .append("<title>Message Hub</title></head><body")
                    .append(" onscroll=\"scrollWatch();\"") // scroll watch on body
                    .append(String.format(Locale.US, " onload=\"scrollToVerseId(%d,%d)\"", blockNum, mVertOffset))
                    .append(">")
                    .append(contentBuffer)
                    .append("</body></html>");

            webView.loadDataWithBaseURL(null, buffer.toString(), HtmlHelper.MIME_TYPE, HtmlHelper.ENCODING, null);

            // Reports the move only when it was asked for, not bypassed, and at least one block
            // was rendered.
            if(!isBypassMoveNotification() && notifyMove && mBlockCount > 0) {
                notifyMove();
            }

            // Stores the position after every finished render, including an error page.
            saveInfobaseMarker();

            // Both flags are cleared so a later render does not report unless it is asked to
            // again.
            notifyMove = false;
            clearBypassMoveNotification();
            showBusy(false);
        }

        /**
         * Builds one block container with id "v" and anchor "vid" numbered idx + 1, an optional
         * cross-reference badge, and one paragraph div per line of content.
         */
        protected String formatSearchResult(JnMessageSearchResult result, int idx) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "<div class=\"textBlock results-item\" id=\"v%d\"><a id=\"vid%d\"></a>", idx + 1, idx + 1));

            long blockId = result.getBlockId();
            int verseCount = result.getVerseIdCount();

            // Blocks without verse references get no badge. Counts above 99 show as 99 with a
            // plus, so 150 becomes "(99+)".
            if(verseCount > 0) {
                String plus = "";

                if(verseCount > 99) {
                    plus = "+";
                    verseCount = 99;
                }
                if (showCrossReferenceLinks())
                {
                    // The block id is embedded in the click handler, and
                    // WebViewInterface.onClickXref parses it back.
                    String imgTag = String.format(Locale.US,
                            "<div class='xrefIcon' onclick=\"onClickXref('%d')\">",
                            blockId);
                    sb.append(imgTag);
                    sb.append(String.format("(%d%s)</div>", verseCount, plus));
                }
            }

            sb.append("<div class='sermon-block'>");

            String text = result.getContent();
            // Paragraph numbers are stripped from the text; the block number from getBlock() is
            // shown instead, in a pnum div on the first line only.
            text = UiHelper.stripParagraphNumbers(text);

            // Each newline-separated line becomes its own paragraph div, so an empty content still
            // gives one empty paragraph.
            String[] lines = text.split("\n");
            boolean isFirst = true;
            for(String line: lines) {

                // Add paragraphs
                sb.append("<div class='textBlock'>");
                sb.append("<div class='wmb'>");

                if (isFirst) {
                    sb.append(String.format("<div class=\"pnum\">%d</div>", result.getBlock()));
                    isFirst = false;
                }
                sb.append(HtmlHelper.formatContent(line));
                sb.append("</div>");
                sb.append("</div>");
            }

            // Closes the sermon-block div and then the outer results-item div opened at the start.
            sb.append("</div>");
            sb.append("</div>");
            return sb.toString();
        }
    }

    /**
     * Holder for the result list of the last render, shared between the fragment and its tasks.
     */
    private class MessageResultsInfo {
        private List<JnMessageSearchResult> resultList = new ArrayList<>();

        public List<JnMessageSearchResult> getResultList() {
            return resultList;
        }

        public void setResultList(List<JnMessageSearchResult> resultList) {
            this.resultList = resultList;
        }
    }

    /**
     * Methods here are called from page JavaScript on a WebView thread rather than the main
     * thread, which is why onDocumentReady posts its work to the view.
     */
    public class WebViewInterface {
        @JavascriptInterface
        public void onDocumentReady() {
            // When the page reports it is ready, scrolls again to the stored block and offset 100
            // ms later.
            getView().postDelayed(new ScrollToVerseRunnable(mBlockNum, mVertOffset), 100);
        }

        @JavascriptInterface
        public void topVerse(int blockNum, long blockId, int vertOffset) {
            // The page reports the block at the top of the view. The position is stored, saved as
            // the marker, and forwarded through onScrollTo with the block id.
            mBlockNum = blockNum;
            mVertOffset = vertOffset;

            saveInfobaseMarker();

            // report the new scroll position
            Bundle bundle = new Bundle();
            bundle.putLong("messageId", mMessageId);
            bundle.putInt("blockNum", blockNum);
            bundle.putLong("blockId", blockId);
            bundle.putInt("vertOffset", vertOffset);
            onScrollTo(bundle);
        }

        @JavascriptInterface
        public void onClickXref(String xref) {
            // The string is the block id that formatSearchResult wrote into onclick; it is passed
            // on as a one-element array.
            long blockId = JnNumberUtil.getLongValue(xref);
            MessageFragment.this.onClickXref(getFragmentTag(), new long[]{blockId});
        }

        @JavascriptInterface
        public void onSelectVerse(int verseNum, boolean selected) {
        }
    }

    /**
     * Captures the block and offset when it is created, so changes to the fields after posting do
     * not affect the scroll it performs.
     */
    private class ScrollToVerseRunnable implements Runnable {
        private int blockNum;
        private int vertOffset;

        public ScrollToVerseRunnable(
                int blockNum,
                int vertOffset) {

            this.blockNum = blockNum;
            this.vertOffset = vertOffset;
        }

        @Override
        public void run() {
            // Runs the page's scrollToVerseId by loading a javascript: URL into the WebView.
            getWebView().loadUrl(String.format(Locale.US, "javascript:scrollToVerseId(%d, %d);",
                    blockNum,
                    vertOffset));
        }
    }

    /**
     * Calls the page's deselectVerses function.
     */
    private class DeselectHighlightedVersesRunnable implements Runnable {
        public DeselectHighlightedVersesRunnable() {
        }

        @Override
        public void run() {
            String js = "javascript:deselectVerses();";
            getWebView().loadUrl(js);
        }
    }

    /**
     * Passes a highlight colour index to the page's setHighlightColor function.
     */
    private class ShowHighlightColorRunnable implements Runnable {
        private int colorIndex;

        public ShowHighlightColorRunnable(int colorIndex) {
            this.colorIndex = colorIndex;
        }

        @Override
        public void run() {
            String js = String.format(Locale.US, "javascript:setHighlightColor(%d);", colorIndex);
            getWebView().loadUrl(js);
        }
    }

    private class StoreHighlightColorRunnable implements Runnable {
        private MessageResultsInfo resultsInfo;
        private View view;

        public StoreHighlightColorRunnable() {
        }

        @Override
        public void run() {

        }

    }

    /**
     * Clipboard HTML puts the whole block's formatted content in a single paragraph.
     */
    protected String htmlClipboardResult(JnMessageSearchResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>").append(HtmlHelper.formatClipboardContent(result.getContent())).append("</p>");
        return sb.toString();
    }

    protected String textClipboardResult(JnMessageSearchResult result) {
        return TextHelper.formatContent(result.getContent());
    }

    /**
     * Reference number, a space, then the title; used for the window title and for referenceTitle.
     */
    private String buildTitle(JnMessageSearchResult result) {
        return String.format("%s %s",
                result.getRefNum(),
                result.getTitle());
    }

    @Override
    public void onCreateBookmark() {
    }

    @Override
    public void gotoBookmark(Bundle bundle) {
    }

    @Override
    public void openActionsDialog() {
    }

    @Override
    public void onColorSelected(int colorIndex) {
    }

    @Override
    public void onCopySelection() { }

    /**
     * Stores infobase code, message id, block and offset; onCreateView reads this back by infobase
     * code when it has no id or marker argument. A SQLException is only logged.
     */
    private void saveInfobaseMarker () {
        try {
            InfobaseMarker marker = new InfobaseMarker(
                    getInfobaseCode(),
                    mMessageId,
                    mBlockNum,
                    mVertOffset);
            InfobaseMarkerProvider infobaseMarkerProvider = new InfobaseMarkerProvider(getActivity());
            infobaseMarkerProvider.save(marker);
        } catch (SQLException e) {
            Log.e("MessageFragment", e.getMessage());
        }
    }

    /**
     * Turns off the superclass's bookmark action for this view.
     */
    @Override
    protected boolean allowBookmarkAction() {
        return false;
    }

    private void buildClipboardResults(MessageResultsInfo resultInfo, StringBuilder textBuilder, StringBuilder htmlBuilder) {
    }

    /**
     * Actions are off for this view, and the message introduction action is on.
     */
    protected boolean allowActionsAction() {
        return false;
    }

    protected boolean allowMessageIntroAction() {
        return true;
    }
}
