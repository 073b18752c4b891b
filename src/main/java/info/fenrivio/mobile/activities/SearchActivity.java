/*
 * Provides a base search screen parameterised by a results-fragment type and a per-infobase
 * DataStore type; subclasses supply the store lookup and creation, the results fragment and any
 * extra fragment arguments. onCreate finds or creates the store for the intent's infobase code. It
 * shows the results fragment again when the store already holds search text, and an empty fragment
 * otherwise. The keyboard's search action stores the text, and search() swaps in a fresh results
 * fragment. onDestroy writes the query text and infobase code back to the store, so the next visit
 * restores them.
 */
package info.fenrivio.mobile.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rentarel.searchengine.JnTextSearchMode;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.util.datastore.DataStore;

/**
 * Abstract {@link SearchActivity} activity to handle full text search.
 *
 */
public abstract class SearchActivity<T extends SearchResultsFragment, D extends DataStore> extends AppCompatActivity
		implements SearchResultsFragment.ClickSearchResultListener {

	private String mFragmentTag;
	private String mInfobaseCode;
	private D dataStore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		setTheme(R.style.AppTheme_Dark);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		mFragmentTag = getIntent().getStringExtra("fragmentTag");
		mInfobaseCode = getIntent().getStringExtra("infobaseCode");

		// Restore the DataStore of this infobase, if any
		dataStore = findDataStore(mInfobaseCode);
		// Stored text means an earlier search, so results are loaded again instead of the empty
		// view.
		if (dataStore != null && !TextUtils.isEmpty(dataStore.getSearchText())) {
			loadSearchFragment();
		} else {
			if (dataStore == null)
				dataStore = addDataStore(mInfobaseCode);
			loadEmptyFragment();
		}
		// The views are looked up after the fragment transaction is queued; setText puts the
		// stored query back into the field.
		mQueryTextView = (EditText) findViewById(R.id.search_text);
		mQueryTextView.setOnEditorActionListener(mOnEditorActionListener);
		mQueryTextView.setText(dataStore.getSearchText());
		mCloseButton = (ImageView) findViewById(R.id.abs__search_close_btn);
		mCloseButton.setOnClickListener(mOnClickListener);
	}

	/**
	 *
	 * @return the current data store.
	 */
	protected D getDataStore() {
		return dataStore;
	}

	private EditText mQueryTextView;
	private ImageView mCloseButton;
	/**
	 * All-words mode is fixed here, since nothing in this class changes it, and every results
	 * fragment receives it.
	 */
	private JnTextSearchMode mSearchMode = JnTextSearchMode.ALL_WORDS;

	@Override
	public void onDestroy() {
		mQueryTextView.setOnEditorActionListener(null);
		// release the button clicker
		mCloseButton.setOnClickListener(null);
		// persist the search state
		dataStore.setSearchText(mQueryTextView.getText().toString());
		dataStore.setInfobaseCode(mInfobaseCode);
		super.onDestroy();
	}

	private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// An empty query consumes the action without searching.
				if (TextUtils.isEmpty(v.getText())) {
					return true;
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				dataStore.setSearchText(v.getText().toString());
				search();
			}
			// Returning false lets the default editor action run as well.
			return false;
		}
	};

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == mCloseButton) {
				onCloseClicked();
			}
		}
	};

	private void onCloseClicked() {
		// Only the field is cleared; the store keeps its text until the next search or onDestroy.
		if (!TextUtils.isEmpty(mQueryTextView.getText())) {
			mQueryTextView.setText("");
			mQueryTextView.requestFocus();
		}
	}

	public void search() {

		// The text is trimmed before the check, so whitespace-only input is ignored and the
		// trimmed form is what gets stored.
		String queryText = dataStore.getSearchText().trim();
		if (queryText.length() == 0) {
			return;
		}

		dataStore.setSearchText(queryText);
		// Empties the saved results so that the new fragment does not start from the previous
		// query's output.
		dataStore.getSavedSearchResults().setLength(0);
		loadSearchFragment();
	}

	private void loadSearchFragment() {

		T searchFragment = newSearchResultsFragment();
		Bundle data = new Bundle();
		data.putString("fragmentTag", getFragmentTag());
		data.putString("infobaseCode", getInfobaseCode());

		data.putString(SearchResultsFragment.SEARCH_TEXT, dataStore.getSearchText());
		// Every new search starts at page 1.
		data.putInt(SearchResultsFragment.PAGE_NUMBER, 1);
		data.putString(SearchResultsFragment.SEARCH_MODE, mSearchMode.getMode());
		// Subclass arguments are added last, so they can overwrite the keys set above.
		loadSearchArguments(data);
		searchFragment.setArguments(data);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.topFragment, searchFragment);
		ft.commit();
	}

	private void loadEmptyFragment() {
		EmptySearchResultsFragment emptyFragment = new EmptySearchResultsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.topFragment, emptyFragment);
		ft.commit();
	}

	protected String getFragmentTag() {
		return mFragmentTag;
	}
	
	protected String getInfobaseCode() {
		return mInfobaseCode;
	}

	/**
	 * Add arguments to the new {@linkplain SearchResultsFragment} if needed.
	 * 
	 * @param bundle
	 *            the Bundle to set
	 */
	protected abstract void loadSearchArguments(Bundle bundle);

	/**
	 *
	 * @return the new {@linkplain SearchResultsFragment} to use.
	 */
	protected abstract T newSearchResultsFragment();

	/**
	 * Returning null makes onCreate call addDataStore for the same infobase code.
	 */
	protected abstract D findDataStore(String infobaseCode);
	protected abstract D addDataStore(String infobaseCode);
}
