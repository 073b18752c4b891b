/*
 * Runs Bible searches on top of the generic search screen and returns a chosen hit to the caller.
 * Data stores are found or created by name through BibleDataStoreServices, and the store keeps the
 * current Bible section and book id. loadSearchArguments passes these, together with the infobase
 * code, to the search. Two dialogs narrow the search. Choosing a section clears the book to 0 and
 * searches again, and choosing a book searches again within the current section.
 */
package info.fenrivio.mobile.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import info.fenrivio.mobile.dialogs.ChooseBibleBookDialog;
import info.fenrivio.mobile.dialogs.ChooseBibleSectionDialog;
import info.fenrivio.mobile.util.datastore.BibleDataStore;
import info.fenrivio.mobile.util.datastore.BibleDataStoreServices;

public class BibleSearchActivity extends SearchActivity<BibleSearchResultsFragment,BibleDataStore>
							  implements ChooseBibleSectionDialog.ChooseBibleSectionListener, ChooseBibleBookDialog.ChooseBibleBookListener {

	@Override
	protected BibleDataStore findDataStore(String datastoreName) {
		return BibleDataStoreServices.getInstance().find(datastoreName);
	}

	@Override
	protected BibleDataStore addDataStore(String datastoreName) {
		return BibleDataStoreServices.getInstance().add(datastoreName);
	}

	@Override
	protected void loadSearchArguments(Bundle args) {
		args.putString("infobaseCode", getInfobaseCode());
		// Section and book come from the data store, so they are the same across every search run
		// through this store.
		args.putInt("currentBibleSection", getDataStore().getCurrentBibleSection());
		args.putInt("currentBookId", getDataStore().getCurrentBookId());
	}

	@Override
	protected BibleSearchResultsFragment newSearchResultsFragment() {
		return new BibleSearchResultsFragment();
	}

	public void chooseBibleSection() {
	    FragmentManager fm = getSupportFragmentManager();
	    // The current book id is passed in when the dialog is built.
	    ChooseBibleSectionDialog dialog = ChooseBibleSectionDialog.newInstance(this, getDataStore().getCurrentBookId());
	    dialog.show(fm, "dialog");
	}

	@Override
	public void onChooseBibleSection(int bibleSection) {
		getDataStore().setCurrentBibleSection(bibleSection);
		// A book id of 0 clears the book filter, so a new section is searched without a book left
		// over from the previous choice.
		getDataStore().setCurrentBookId(0);
		search();
	}

	@Override
	public void onClickSearchResult(long chapterId, int verse, String searchText) {
		// The hit's chapter id and verse go back with the search text and the caller's fragment
		// tag, and the activity finishes with RESULT_OK.
		Intent out = new Intent();
		out.putExtra("fragmentTag", getFragmentTag());
		out.putExtra("chapterId", chapterId);	
		out.putExtra("verse", verse);	
		out.putExtra("searchText", searchText);	
		setResult(RESULT_OK, out);
		finish();
	}

	public void chooseBibleBook() {
	    FragmentManager fm = getSupportFragmentManager();
	    ChooseBibleBookDialog dialog = ChooseBibleBookDialog.newInstance(
	    		this, getInfobaseCode(), getDataStore().getCurrentBibleSection());
	    dialog.show(fm, "dialog");
	}

	@Override
	public void onChooseBibleBook(int bookId) {
		getDataStore().setCurrentBookId(bookId);
		search();
	}
	
}
