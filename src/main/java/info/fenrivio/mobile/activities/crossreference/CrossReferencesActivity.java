/*
 * Lists the passages found for a set of source ids in a WebView that grows as the user scrolls,
 * with a spinner that picks which infobase is searched. onCreate gets a shared data store from the
 * subclass, reads the intent or saved state and wires the WebView's JavaScript bridge, and then
 * initSpinner picks an infobase. The spinner's selection starts loadInitialResults, and
 * SearchResultsTask fetches one page in the background, sorts it and renders it through the
 * subclass. Page 1 replaces the whole document, while later pages are appended through JavaScript.
 * The data store keeps page number, hit count, top item, saved HTML and infobase code, so a
 * recreated screen can redraw without searching again.
 */
package info.fenrivio.mobile.activities.crossreference;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentarel.searchengine.JnQuerySearch;
import com.rentarel.searchengine.JnSearchProperties;
import com.rentarel.searchengine.JnSearchResult;

import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.database.InfobaseDao;
import info.fenrivio.mobile.exceptions.JnException;
import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.UiHelper;
import info.fenrivio.mobile.util.datastore.DataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.search.Query;

public abstract class CrossReferencesActivity<T extends JnSearchResult, D extends DataStore> extends AppCompatActivity {

    public static final String PAGE_NUMBER = "pageNumber";
    /**
     * False only while a restored screen waits for the spinner's first selection event, so that
     * event does not replace the restored pages with a fresh search.
     */
    private boolean allowSpinnerToLoadResults;
    private String mFragmentTag;
    private String mInfobaseCode;
    /**
     * Infobase to preselect in the spinner. It comes from the intent, or on restore from the code
     * that onDestroy stored in the data store.
     */
    private String mOppositeInfobaseCode;
    /**
     * Goes into the html lang attribute, and serves as the fallback match when choosing the
     * spinner's first item.
     */
    private String mLanguageCode;
    private String mReferenceTitle;
    /**
     * The ids the search looks for; each subclass turns them into its own Lucene query.
     */
    private long[] mSourceIds;
    /**
     * Shared with later instances of this screen through findDataStore, so its page number, top
     * item, hit count and saved HTML outlive this activity.
     */
    private D dataStore;
    private WebView mWebView;
    private TextView mNumHitsView;
    private Spinner mSpinner;
    /**
     * The same object is passed to every SearchResultsTask and read again in onPostExecute for the
     * error and the record count.
     */
    private JnSearchProperties mSearchProps = new JnSearchProperties();
    /**
     * Chooses the text direction of the style sheet. It is looked up once from InfobaseManager for
     * the launching infobase and carried in saved state after that.
     */
    private boolean rightToLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // The theme is set before super.onCreate and setContentView, so the views inflated from
        // the layout pick it up.
        setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cross_references);

        // get data store
        dataStore = findDataStore();
        // A null result means no screen of this kind has registered a store yet, so a new one is
        // added under the same tag.
        if (dataStore == null) {
            dataStore = newDataStore();
        }

        mFragmentTag = getIntent().getStringExtra("fragmentTag");
        mInfobaseCode = getIntent().getStringExtra("infobaseCode");
        mOppositeInfobaseCode = getIntent().getStringExtra("oppositeInfobaseCode");
        mLanguageCode = getIntent().getStringExtra("languageCode");
        // Title, ids and text direction come from saved state when present. The infobase and
        // language codes come from the intent.
        if (savedInstanceState != null) {
            mReferenceTitle = savedInstanceState.getString("referenceTitle");
            mSourceIds = savedInstanceState.getLongArray("sourceId");
            rightToLeft = savedInstanceState.getBoolean("rightToLeft", false);
        } else {
            mReferenceTitle = getIntent().getStringExtra("referenceTitle");
            mSourceIds = getIntent().getLongArrayExtra("sourceId");
            rightToLeft = InfobaseManager.getInstance(this).textRightToLeft(mInfobaseCode);
        }
        TextView referenceText = (TextView) findViewById(R.id.title);
        referenceText.setText(mReferenceTitle);

        // A recreated screen shows the pages the store kept, at the same top item and in the
        // infobase chosen before. Otherwise the spinner's first onItemSelected starts the initial
        // load.
        boolean restore = savedInstanceState != null && dataStore.getSavedSearchResults().length() > 0;
        // On restore, the spinner's first selection only updates mInfobaseCode (see
        // onItemSelected).
        allowSpinnerToLoadResults = !restore;
        if (restore) {
            // onDestroy wrote the last chosen infobase into the store, so the spinner reselects
            // that one.
            mOppositeInfobaseCode = dataStore.getInfobaseCode();
            mSearchProps.setPageNumber(dataStore.getPageNumber());
        } else {
            // Page 0 marks that nothing is loaded yet; loadInitialResults moves to page 1.
            dataStore.setPageNumber(0);
            dataStore.setTopVerse(1);
        }
        // The record count from the store is carried into the search properties, so a restored
        // screen starts with the count from its last search.
        mSearchProps.setRecordCount(dataStore.getRecordCount());
        initSearchProperties(mSearchProps);
        mNumHitsView = (TextView) findViewById(R.id.search_results_hits);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setBackgroundColor(UiHelper.webViewBackgroundColor(this));
        // Exposes WebViewInterface to page scripts as the global Android object, which the onclick
        // handlers written by formatSearchResult call.
        mWebView.addJavascriptInterface(new WebViewInterface(), "Android");
        mWebView.getSettings().setDefaultFontSize(UiHelper.getFontSize(this));
        // JavaScript must be on for the scroll, load and append scripts in the generated HTML.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mSpinner = (Spinner) findViewById(R.id.resource_list);

        // initSpinner needs mSpinner, and loadSavedResults needs the WebView already configured,
        // so both run last.
        initSpinner();
        if (restore) loadSavedResults();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // referenceTitle, sourceId and rightToLeft are the keys that onCreate reads back when
        // savedInstanceState is present.
        outState.putString("referenceTitle", mReferenceTitle);
        outState.putLongArray("sourceId", mSourceIds);
        outState.putInt(PAGE_NUMBER, dataStore.getPageNumber());
        outState.putBoolean("rightToLeft", rightToLeft);
    }

    @Override
    public void onDestroy() {
        // Storing the current infobase lets the next restored screen preselect it in the spinner.
        dataStore.setInfobaseCode(mInfobaseCode);
        super.onDestroy();
    }

    /**
     * Binds the subclass's infobase cursor to the spinner and picks the first item in this order:
     * the row whose code equals mOppositeInfobaseCode, else the first row with language
     * mLanguageCode, else row 0. With no rows, mInfobaseCode becomes null.
     */
    protected void initSpinner() {

        Cursor dataSource = infobaseList();
        String[] fromColumns = {"name"};
        int[] toViews = {android.R.id.text1};

        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(
                this, android.R.layout.simple_spinner_item, dataSource, fromColumns, toViews, 0);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
                        // Every selection, including the first, changes the infobase that is
                        // searched; the restore case skips the load only once.
                        mInfobaseCode = cursor.getString(InfobaseDao.COLUMN_INDEX_CODE);
                        if (allowSpinnerToLoadResults) {
                            loadInitialResults();
                        }
                        allowSpinnerToLoadResults = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        if (mOppositeInfobaseCode != null) {
            for (int i = 0; i < dataAdapter.getCount(); i++) {
                Cursor cursor = (Cursor) dataAdapter.getItem(i);
                String infobaseCode = cursor.getString(InfobaseDao.COLUMN_INDEX_CODE);
                if (mOppositeInfobaseCode.equals(infobaseCode)) {
                    mSpinner.setSelection(i, false);
                    mInfobaseCode = mOppositeInfobaseCode;
                    // The matched row also supplies the language code, so the html lang attribute
                    // follows the chosen infobase.
                    mLanguageCode = cursor.getString(InfobaseDao.COLUMN_INDEX_LANGUAGE_CODE);
                    return;
                }
            }
        }
        if (mLanguageCode != null) {
            for (int i = 0; i < dataAdapter.getCount(); i++) {
                Cursor cursor = (Cursor) dataAdapter.getItem(i);
                String languageCode = cursor.getString(InfobaseDao.COLUMN_INDEX_LANGUAGE_CODE);
                if (mLanguageCode.equals(languageCode)) {
                    mSpinner.setSelection(i, false);
                    // Here the language already matches, so only the code is taken.
                    mInfobaseCode = cursor.getString(InfobaseDao.COLUMN_INDEX_CODE);
                    return;
                }
            }
        }
        // Fallback to the first row, taking both its code and its language.
        if (dataAdapter.getCount() > 0) {
            Cursor cursor = (Cursor) dataAdapter.getItem(0);
            mSpinner.setSelection(0, false);
            mInfobaseCode = cursor.getString(InfobaseDao.COLUMN_INDEX_CODE);
            mLanguageCode = cursor.getString(InfobaseDao.COLUMN_INDEX_LANGUAGE_CODE);
        } else {
            mInfobaseCode = null;
        }
    }

    protected String getFragmentTag() {
        return mFragmentTag;
    }

    protected String getInfobaseCode() {
        return mInfobaseCode;
    }

    protected abstract D findDataStore();

    protected abstract D newDataStore();

    protected abstract Cursor infobaseList();

    protected D getDataStore() {
        return dataStore;
    }

    protected abstract JnQuerySearch<T> getQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException, JnMediaNotFoundException, JnMediaUnavailableException, JnMediaReadOnlyException, JnMediaUnknownErrorException;

    /**
     * Hook for subclasses. The base version clears the search text and highlight, because
     * SearchResultsTask sets the query from the source ids and not from text.
     */
    protected void initSearchProperties(JnSearchProperties searchProps) {
        searchProps.setSearchText(null);
        searchProps.setHighlightSearchText(null);
    }

    protected abstract Query getSourceIdQuery(long[] sourceIds);

    protected abstract Comparator<T> getNaturalOrderComparator();

    protected abstract String getReference(T row);

    protected abstract String formatSearchResult(T result, int position);

    protected abstract void onClickSearchResult(long chapterId, int verse);

    private void loadInitialResults() {
        // A fresh search starts at the first item and at page 1, which makes onPostExecute replace
        // the whole document.
        dataStore.setTopVerse(1);
        loadResults(1);
    }

    private void loadMoreResults() {
        // Stops once the current page has reached the page count reported by the search
        // properties, so scrolling past the last page starts no task.
        if (mSearchProps.getPageNumber() >= mSearchProps.getPageCount()) {
            return;
        }
        loadResults(dataStore.getPageNumber() + 1);
    }

    private void loadResults(int newPageNumber) {
        SearchResultsTask task = new SearchResultsTask();
        // Both are set before execute. The task searches with mSearchProps's page number, and
        // onPostExecute reads the store's page number to number the items and to choose between a
        // full load and an append.
        dataStore.setPageNumber(newPageNumber);
        mSearchProps.setPageNumber(newPageNumber);
        task.execute(mSearchProps);
    }

    private void loadResults(StringBuilder buffer) {
        // Builds the full document from UiHelper's style and scripts. The body's scroll handler
        // calls scrollWatch and checkLoadMoreResults, the onload handler calls scrollToVerse with
        // the store's top item, and the results sit inside the div with id endless-list.
        StringBuilder html = new StringBuilder();
        html.append(String.format("<!DOCTYPE html><html lang=\"%s\"><head>", mLanguageCode))
                .append(UiHelper.htmlStyle(this, rightToLeft))
                .append(UiHelper.javaScript(this))
                .append("<title>Message Hub</title>")
                .append("</head><body")
                .append(" onscroll=\"scrollWatch();checkLoadMoreResults()\"")
                .append(" onload=\"scrollToVerse(").append(dataStore.getTopVerse()).append(")\"")
                .append(">")
                .append("<div id=\"endless-list\">");
        html.append(buffer)
                .append("</div></body></html>");
        loadWebView(html.toString());
    }

    /**
     * Escapes backslashes, double quotes, CR and LF so the HTML fits in a double-quoted JavaScript
     * string. For example, <p class="a"> followed by a newline becomes <p class=\"a\">\n.
     */
    protected void appendResults(final StringBuilder resultsBuffer) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String txt = resultsBuffer.toString();
                // Backslashes must be doubled first. If this ran later, it would also double the
                // backslashes added before quotes and in the r and n escapes.
                txt = txt.replaceAll("\\\\", "\\\\\\\\");
                txt = txt.replaceAll("\"", "\\\\\"");
                txt = txt.replaceAll("\r", "\\\\r");
                txt = txt.replaceAll("\n", "\\\\n");
                String javaScript = String.format(Locale.US, "javascript:appendResults(\"%s\")", txt);
                mWebView.loadUrl(javaScript);
            }
        };
        mWebView.post(task);
    }

    protected void loadSavedResults() {
        // Redraws the HTML and the hit count kept in the store without running a search.
        loadResults(dataStore.getSavedSearchResults());
        loadNumHitsView(dataStore.getRecordCount());
    }

    protected void loadWebView(String text) {
        // With a null base URL, the text is loaded as a complete document that replaces what was
        // shown.
        mWebView.loadDataWithBaseURL(null, text, HtmlHelper.MIME_TYPE, HtmlHelper.ENCODING, null);
    }

    protected void loadNumHitsView(int recordCount) {
        // The count is written to the store as well, because a restored screen reads it back from
        // there.
        dataStore.setRecordCount(recordCount);
        mNumHitsView.setText(String.format(getResources().getString(R.string.search_results_num_hits), recordCount));
    }

    /**
     * Methods that page scripts call as Android.<name>. The store fields they set are what a
     * restore and the onload scroll read.
     */
    public class WebViewInterface {
        @JavascriptInterface
        public void saveResults(String searchResults) {
            // Replaces the stored HTML with whatever the page sends, overwriting what
            // onPostExecute has built up.
            dataStore.setSavedSearchResults(new StringBuilder(searchResults));
        }

        @JavascriptInterface
        public void onClickResult(int position, long chapterId, int verse) {
            // The clicked position is kept as the top item, matching the div id v<position>, so
            // returning to this screen scrolls back to it.
            dataStore.setTopVerse(position);
            onClickSearchResult(chapterId, verse);
        }

        @JavascriptInterface
        public void onShowMessage(String message) {
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void onLoadMoreResults() {
            // Triggered by the page's scroll check; it does nothing once the last page is loaded.
            loadMoreResults();
        }

        @JavascriptInterface
        public void topVerse(int topVerse) {
            dataStore.setTopVerse(topVerse);
        }
    }

    private class SearchResultsTask extends AsyncTask<JnSearchProperties, Integer, List<T>> {

        @Override
        protected List<T> doInBackground(JnSearchProperties... params) {

            Context context = getBaseContext();
            if (context ==  null) {
                return null;
            }
            JnSearchProperties searchProps = params[0];
            // Clears any error left from the previous page, so onPostExecute's hasError check
            // reflects only this run.
            searchProps.clearError();
            // Without an infobase no search runs, and the task ends with an empty list and zero
            // records.
            if (getInfobaseCode() != null) {
                publishProgress(0);
                try {
                    JnQuerySearch<T> search = getQuerySearch(context, getInfobaseCode());
                    // The query is rebuilt from the source ids for every page; which page to fetch
                    // comes from the page number already set on searchProps.
                    searchProps.setQuery(getSourceIdQuery(mSourceIds));
                    List<T> listSearchResults = search.fetch(searchProps);
                    Collections.sort(listSearchResults, getNaturalOrderComparator());
                    // Keep track of total hits from full search
                    searchProps.setRecordCount(search.getNumTotalHits());
                    return listSearchResults;
                } catch (JnException e) {
                    // JnException carries a string resource id for its message, while any other
                    // exception contributes its own message text.
                    searchProps.setErrMsg(getResources().getString(e.getMessageId()));
                } catch (Exception e) {
                    searchProps.setErrMsg(e.getMessage());
                }
            }
            // Reached after an error or when no infobase is selected.
            searchProps.setRecordCount(0);
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(final List<T> listSearchResults) {

            // On error, the hit count shows zero and the message text takes the place of the list.
            if (mSearchProps.hasError()) {
                loadNumHitsView(0);
                loadWebView(mSearchProps.getErrMsg());
                return;
            }

            loadNumHitsView(mSearchProps.getRecordCount());

            if (dataStore.getPageNumber() == 1) {
                // Page 1 starts a new result set, so HTML saved from earlier searches is dropped
                // before this page is appended.
                dataStore.getSavedSearchResults().setLength(0);
            }

            // generate HTML
            StringBuilder buffer = new StringBuilder();
            // Numbering continues across pages. With a page size of 20, page 3 starts from
            // (3-1)*20 = 40, so its items get positions 41 to 60.
            int i = (dataStore.getPageNumber() - 1) * mSearchProps.getPageSize();
            for (T searchResult : listSearchResults) {
                buffer.append(formatSearchResult(searchResult, ++i));
            }

            // The stored buffer holds every page loaded so far, which loadSavedResults redraws
            // after the screen is recreated.
            dataStore.getSavedSearchResults().append(buffer);

            if (dataStore.getPageNumber() == 1) {
                // Case 1: new search -- load the full page and scroll to the top verse
                loadResults(buffer);
            } else {
                // Case 2: load more results
                appendResults(buffer);
            }
        }
    }
}
