package info.fenrivio.mobile.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rentarel.searchengine.JnQuerySearch;
import com.rentarel.searchengine.JnSearchProperties;
import com.rentarel.searchengine.JnSearchResult;

import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.exceptions.JnException;
import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.UiHelper;
import info.fenrivio.mobile.util.datastore.DataStore;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.search.Query;

/**
 * Common functionality for search results fragments.
 */
public abstract class SearchResultsFragment<T extends JnSearchResult, D extends DataStore> extends Fragment
{            
    // search modes
    public static final String SEARCH_MODE = "searchMode";
    public static final String SEARCH_TEXT = "searchText";  // used when creating new instance
    public static final String PAGE_NUMBER = "pageNumber";  // used when creating new instance

    /**
     * Interface: clicking a search result.
     */
    public interface ClickSearchResultListener
    {
        void onClickSearchResult(long id, int verse, String searchPhrase);
    }
    
    private D dataStore;
    private JnSearchProperties mSearchProps = new JnSearchProperties();
    private TextView mNumHitsView;
    private WebView mWebView;
    private ProgressBar progressBar;
    private View webViewContainer;
    private boolean rightToLeft;
    private ClickSearchResultListener mCallback;
    private String mInfobaseCode;
    private boolean mUseStoredResults;
    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // get arguments
        mInfobaseCode = getArguments().getString("infobaseCode");
        
        // look up or create this data store
        dataStore = findDataStore(mInfobaseCode);
        if (dataStore == null)
            dataStore = addDataStore(mInfobaseCode);
 
        // Saved results from an earlier visit take priority. A new search is set up only when the
        // saved buffer is empty.
        mUseStoredResults = (dataStore.getSavedSearchResults().length() > 0);
        if (!mUseStoredResults)
        {
            // set params to start a new search
        	dataStore.setSearchText(getArguments().getString(SEARCH_TEXT));
            // The page number defaults to 1 when the argument is absent. A value of 0 or less
            // leaves the page blank, because onCreateView starts a search only for page numbers
            // above 0.
            dataStore.setPageNumber(getArguments().getInt(PAGE_NUMBER, 1));
            dataStore.setTopVerse(1);
        }
        
        // Carries the hit count kept by the data store into the search properties before any new
        // search runs.
        mSearchProps.setRecordCount(dataStore.getRecordCount());
        rightToLeft = InfobaseManager.getInstance(getActivity()).textRightToLeft(mInfobaseCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This runs before the view is built on every onCreateView, so subclasses can add their
        // own settings on top of the search text.
        initSearchProperties(mSearchProps);
        
        View rootView = inflater.inflate(R.layout.activity_search_results, container, false);
        loadView(rootView);
        
        if (mUseStoredResults)
    		mWebView.requestFocus();
        
        // Restored results are shown straight away with no busy indicator. A fresh search always
        // starts from page 1, whatever page number was stored.
        if (mUseStoredResults)
        {	// show previous (saved) results
        	showBusy(false);
        	loadSavedResults();
        }
        else if (dataStore.getPageNumber() > 0)
        {
	        showBusy(true);
	        loadInitialResults();
        }
        
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Since this fragment only contains a single WebView,
        // we do not have any interactions to handle here.
    	// Events from the page are handled by the 
    	// WebViewInterface class.
    }

    /**
     * Get the data store for this search fragment.
     * @return The data store.
     */
    protected D getDataStore()
    {
    	return dataStore;
    }

    /**
     * Initialize the search properties for this class.
     * @param props Search properties.
     */
    protected void initSearchProperties(JnSearchProperties props)
    {
    	props.setSearchText(dataStore.getSearchText());
    }
    
    /**
     * Load the view for this fragment.
     * @param rootView The view to load.
     */
    @SuppressLint("SetJavaScriptEnabled")
	protected void loadView(View rootView)
    {
        mNumHitsView = (TextView)rootView.findViewById(R.id.search_results_hits);
        webViewContainer = rootView.findViewById(R.id.webViewContainer);
        webViewContainer.setBackgroundColor(UiHelper.webViewBackgroundColor(getActivity().getBaseContext()));
        mWebView = (WebView)rootView.findViewById(R.id.search_results);
        mWebView.setBackgroundColor(UiHelper.webViewBackgroundColor(getActivity().getBaseContext()));
        mWebView.addJavascriptInterface(new WebViewInterface(), "Android");
        mWebView.getSettings().setDefaultFontSize(UiHelper.getFontSize(getActivity().getBaseContext()));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
    }

    /**
     * Display busy indicator or display results.
     * @param showBusy If true, display busy indicator. If false, display WebView of results.
     */
    protected void showBusy(boolean showBusy)
    {
        // The WebView and the progress bar are always set to opposite visibility. Each is changed
        // only when its state actually differs.
        int newVisibility = showBusy ? View.GONE : View.VISIBLE;
        if (newVisibility != mWebView.getVisibility())
        	mWebView.setVisibility(newVisibility);
        
        newVisibility = showBusy ? View.VISIBLE : View.GONE;
        if (newVisibility != progressBar.getVisibility())
        	progressBar.setVisibility(newVisibility);
    }
    
    /**
     * Callback: attach this fragment to an activity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            // The host activity must implement ClickSearchResultListener. Otherwise attaching
            // fails at once, rather than later when a result is clicked.
            mCallback = (ClickSearchResultListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement ClickSearchResultListener");
        }
    }
    
    /**
     * Load the results page for the first time.
     */
    private void loadInitialResults()
	{
    	loadResults(1);
	}

    /**
     * Load more results, as the user scrolls down through the list.
     */
	private void loadMoreResults()
	{
		// Stops once the current page reaches the page count, so scrolling past the last page
		// starts no task.
		if (mSearchProps.getPageNumber() >= mSearchProps.getPageCount())
			return;
		
		// More pages load without the busy indicator, so the list already shown stays visible
		// while the next page is fetched.
		loadResults(dataStore.getPageNumber() + 1, false);
	}
	
	/**
	 * Start an async task to load results.
	 * @param pageNumber The page number to load.
	 */
	private void loadResults(int pageNumber)
	{
		loadResults(pageNumber, true);
	}

	/**
	 * Start an async task to load results.
	 * @param pageNumber The page number to load.
	 * @param showBusy If true, show busy indicator in UI.
	 */
	private void loadResults(int pageNumber, boolean showBusy)
	{
        SearchResultsTask searchResultsTask = new SearchResultsTask();
        // The data store page number must be set before the task runs. onPostExecute reads it to
        // choose between replacing the page (page 1) and appending to it.
        dataStore.setPageNumber(pageNumber);
        mSearchProps.setPageNumber(pageNumber);
        mSearchProps.setSearchScope(getSearchScope());
        mSearchProps.clearError();
        if (showBusy)
        	showBusy(true);
        
        // The task is given mSearchProps itself. The record count and error message written in
        // doInBackground are therefore read back through mSearchProps in onPostExecute.
        searchResultsTask.execute(mSearchProps);		
	}
	
	/**
	 * Async task class to perform search.
	 */
    private class SearchResultsTask extends AsyncTask<JnSearchProperties, Integer, List<T>> 
    {
        @Override
        protected List<T> doInBackground(JnSearchProperties... params)
        {
            FragmentActivity activity = getActivity();
            // Returns null when the fragment is no longer attached to an activity.
            if (activity == null)
                return null;
            
            JnSearchProperties searchProps = params[0];
            // Empty search text skips the search and ends with an empty list and a record count of
            // 0.
            if (!TextUtils.isEmpty(searchProps.getSearchText()))
            {
            	publishProgress(0);
                try
                {
                    JnQuerySearch<T> querySearch = getQuerySearch(activity, mInfobaseCode);
                    querySearch.setHitCssClasses(UiHelper.hitCssClasses(activity));
                    List<T> results = querySearch.search(searchProps);
                    searchProps.setRecordCount(querySearch.getNumTotalHits());
                    return results;
                }
                catch (JnException e)
                {
                	// Media errors carry a string resource id, which is resolved into a readable
                	// message.
                	searchProps.setErrMsg(SearchResultsFragment.this.getActivity().getResources().getString(e.getMessageId()));
                }
                catch (Exception e)
                {
                	searchProps.setErrMsg(e.getMessage());
                }
            } 
            
            // Reached on an error or on empty search text. Either way the hit count is 0 and the
            // list is empty.
            searchProps.setRecordCount(0);
            return new ArrayList<T>();
        }

        @Override
        protected void onPostExecute(List<T> results)
        {
            FragmentActivity activity = getActivity();
            if (activity == null)
            {
            	showBusy(false);
                return;
            }
            
            // An error replaces the whole page with the error text and stores a hit count of 0.
            if (mSearchProps.hasError())
            {	
            	loadNumHitsView(0);
            	loadWebView(mSearchProps.getErrMsg());
            }
            else
            {
                loadNumHitsView(mSearchProps.getRecordCount());
    	        // Numbering continues across pages. For example, page 3 with a page size of 20
    	        // starts at 40, so the pre-increment below numbers the first result 41.
    	        int recordNum = (dataStore.getPageNumber() - 1) * mSearchProps.getPageSize();
				StringBuilder resultsBuffer = new StringBuilder();
                // A new first page clears the saved buffer, so results from an earlier search are
                // never kept alongside the new ones.
                if (dataStore.getPageNumber() == 1)
                	dataStore.getSavedSearchResults().setLength(0);
                
                for (T result : results)
                    resultsBuffer.append(formatSearchResult(result, ++recordNum));
                
                // The saved buffer collects every page loaded so far, so loadSavedResults can
                // rebuild the full list.
                dataStore.getSavedSearchResults().append(resultsBuffer);
                // Page 1 builds a complete document. Later pages are added to the existing page
                // through JavaScript, which keeps the scroll position.
                if (dataStore.getPageNumber() == 1)
                	loadResults(activity, resultsBuffer);
                else
                	appendResults(resultsBuffer);
            }
            
            showBusy(false);
        }

    }

    /*
     * Get the infobase code for this page.
     */
    protected String getInfobaseCode()
    {
    	return mInfobaseCode;
    }
    
    /*
     * Get the infobase value object for this page.
     */
    protected InfobaseVo getInfobaseVo()
    {
    	return InfobaseManager.getInstance(getActivity()).getInfobaseVo(getInfobaseCode());
    }
    
    /**
     * Load the entire search results page.
     * @param context The context.
     * @param resultsBuffer Results list.
     */
    private void loadResults(Context context, StringBuilder resultsBuffer)
    {
		StringBuilder html = new StringBuilder();
        String lang = getInfobaseVo().getLanguageCode();
		html.append(String.format("<!DOCTYPE html><html lang=\"%s\"><head>", lang));
		html.append(UiHelper.htmlStyle(context, rightToLeft));
		html.append(UiHelper.javaScript(context));
		html.append("<title>Message Hub</title></head><body");
		// Scrolling runs the page script's checkLoadMoreResults, which leads back to
		// onLoadMoreResults below.
		html.append(" onscroll=\"scrollWatch();checkLoadMoreResults()\"");
		// On load the page scrolls to the verse stored by onClickResult, so returning to this page
		// restores the position of the last click.
		html.append(" onload=\"scrollToVerse(").append(dataStore.getTopVerse()).append(")\"");
		html.append(">");
		html.append("<div id=\"endless-list\">");
		html.append(resultsBuffer);
		html.append("</div></body></html>");
		loadWebView(html.toString());
    }

    /**
     * Append results to the bottom of the search results page.
     * @param resultsBuffer Results list.
     */
    protected void appendResults(final StringBuilder resultsBuffer)
    {
    	Runnable aResultsMore = new Runnable()
    	{
    		public void run()
    		{
    			String r = resultsBuffer.toString();
    			// The HTML is placed inside a double-quoted JavaScript string, so backslashes,
    			// double quotes, CR and LF are escaped. For example, <a href="x"> becomes <a href=\"x\">.
    			r = r.replaceAll("\\\\", "\\\\\\\\");
    			r = r.replaceAll("\"", "\\\\\"");	// ASSUMPTION: html uses double quotes to enclose attributes
    			r = r.replaceAll("\r", "\\\\r");
    			r = r.replaceAll("\n", "\\\\n");
    			// Locale.US keeps the format independent of the device locale.
    			String cmd = String.format(Locale.US, "javascript:appendResults(\"%s\")", r);
        		mWebView.loadUrl(cmd);
    		}
    	};
    	
    	// Runs once the WebView processes its message queue on the UI thread.
    	mWebView.post(aResultsMore);
    }
    
    /**
     * Load results from storage. This method is called when user returns to this page. 
     */
    protected void loadSavedResults()
    {
		Context context = getActivity().getBaseContext();
		if (context == null)
			return;

		loadResults(context, dataStore.getSavedSearchResults());
        // Restores the hit count stored by the data store. No search is run.
        loadNumHitsView(dataStore.getRecordCount());
    }
    
    /**
     * Load the WebView with results HTML data.
     * @param html HTML data.
     */
    protected void loadWebView(String html)
    {
        // No base URL is given, so the page relies only on what is inlined into it.
        mWebView.loadDataWithBaseURL(null, html, HtmlHelper.MIME_TYPE, HtmlHelper.ENCODING, null);
    }
    
    /**
     * Load the item to display number of hits for this search.
     * @param numHits Total number of hits.
     */
    protected void loadNumHitsView(int numHits)
    {
    	// The count is also written to the data store, which means an error stores 0.
    	dataStore.setRecordCount(numHits);
    	String numHitsStr = getResources().getString(R.string.search_results_num_hits, numHits);
        mNumHitsView.setText(numHitsStr);
    }
    
    /**
     * Getter: Return the infobase value object.
     * @param infobaseCode The infobase code.
     * @return The infobase value object.
     */
    protected InfobaseVo getInfobase(String infobaseCode)
    {
    	return InfobaseManager.getInstance(getActivity()).getInfobaseVo(infobaseCode);
    }
    
    /**
     * Find a page-specific data store.
     * @param infobaseCodeParam This page's infobase.
     * @return The data store. If not found, return null.
     */
    protected abstract D findDataStore(String infobaseCodeParam);
    
    /**
     * Add a page-specific data store.
     * @param infobaseCodeParam This page's infobase.
     * @return The data store. 
     */
    protected abstract D addDataStore(String infobaseCodeParam);
    
    /**
     * Create a query-search object to run the query.
     * @param context Context.
     * @param infobaseCode The infobase code.
     * @return The query-search object.
     * @throws JnMediaCorruptException
     * @throws JnMediaNotFoundException
     * @throws JnMediaUnavailableException
     * @throws JnMediaReadOnlyException
     * @throws JnMediaUnknownErrorException
     */
    protected abstract JnQuerySearch<T> getQuerySearch(Context context, String infobaseCode) 
    		throws JnMediaCorruptException, 
    		JnMediaNotFoundException, 
    		JnMediaUnavailableException, 
    		JnMediaReadOnlyException,
    		JnMediaUnknownErrorException;
    
    /**
     * Create an HTML block to display one search result.
     * @param searchResult Search result record.
     * @param recordNum The record number (starting with 1).
     * @return HTML code to display one search result.
     */
    protected abstract String formatSearchResult(T searchResult, int recordNum);
    
    /**
     * Getter: Return the scope of the search (query) - book, chapter, section, etc. 
     * @return The scope query for this search.
     */
    protected abstract Query getSearchScope();
    
    /*
     * Get the reference to display for this search result.
     * @param searchResult Search result record.
     * @return The reference.
     */
    protected abstract String getReference(T searchResult);
    
    
    /**
     *  JavaScript interface exposed to the search results page as "Android".
     */
    public class WebViewInterface 
    {
    	/*
    	 * Called from the page with the top visible verse; not used.
    	 */
        @JavascriptInterface
        public void topVerse(int verse, int verseId, int vertOffset) 
        {
        }

        @JavascriptInterface
        public void saveResults(String results) 
        {
        	// Replaces the stored buffer with whatever the page sends back, which includes results
        	// appended by script.
        	dataStore.setSavedSearchResults(new StringBuilder(results));
        }

        @JavascriptInterface
        public void onClickResult(int position, long id, int verse) 
        {
           	// Remembered so that the onload scrollToVerse returns to this spot when the page is
           	// rebuilt.
           	dataStore.setTopVerse(position);
        	mCallback.onClickSearchResult(id, verse, dataStore.getSearchText());
        }

        @JavascriptInterface
        public void onShowMessage(String message) 
        {
        	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

    	/*
    	 * Load additional search results.
    	 */
        @JavascriptInterface
		public void onLoadMoreResults() 
		{
			// JavascriptInterface methods are called on a WebView background thread. Loading more
			// results touches views and starts an AsyncTask, so the work is posted to the main
			// looper.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run() 
				{
					loadMoreResults();
				}
			});
		}
    }

}
