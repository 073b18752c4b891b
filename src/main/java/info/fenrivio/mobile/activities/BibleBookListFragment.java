/*
 * Shows the books of one Bible infobase as a selectable list and reports picks to the hosting
 * activity. The infobase code and current book id come from the fragment arguments on first
 * creation and from saved state after that, and are written back in onSaveInstanceState. The host
 * must implement BibleBookListener, which onAttach checks. onViewCreated highlights the current
 * book and then calls onBookViewCreated. A tap stores the new book id before calling onBookChange.
 */
package info.fenrivio.mobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import info.fenrivio.mobile.beans.BibleBookBean;
import info.fenrivio.mobile.infobase.InfobaseManager;

import java.util.List;

public class BibleBookListFragment extends ListFragment {

	private String mInfobaseCode;
	private List<BibleBookBean> bookBeans;
	private int mBookId;
	private BibleBookListener mCallback;
	
	public interface BibleBookListener {
		void onBookChange(int bookId);
		void onBookViewCreated();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	mInfobaseCode = savedInstanceState.getString("infobaseCode");
        	mBookId = savedInstanceState.getInt("bookId");
        } else {
        	mInfobaseCode = getArguments().getString("infobaseCode");
        	mBookId = getArguments().getInt("bookId");
        }
        // The book list is fetched once per creation, and both the adapter and onListItemClick
        // index it by position, so a tapped position maps straight to its bean.
        bookBeans = InfobaseManager.getInstance(getActivity()).getBibleInfobase(mInfobaseCode).bookBeans();
        ArrayAdapter<BibleBookBean> adapter = new ArrayAdapter<BibleBookBean>(getActivity(),	android.R.layout.simple_list_item_activated_1,	bookBeans);
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// A book id of zero or less means no current book, so nothing is highlighted. The loop
    	// does not stop at a match, so if several entries share the id the last one is selected.
    	if (mBookId > 0)
        for (int i=0; i < bookBeans.size(); i++) {
        	if (bookBeans.get(i).getId() == mBookId) {
        		setSelection(i);
        	}
        }
        mCallback.onBookViewCreated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("infobaseCode", mInfobaseCode);
        outState.putInt("bookId", mBookId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (BibleBookListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BibleBookListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mBookId = bookBeans.get(position).getId();
        mCallback.onBookChange(bookBeans.get(position).getId());
    }
}
