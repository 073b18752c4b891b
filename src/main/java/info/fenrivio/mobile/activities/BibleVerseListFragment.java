/*
 * Shows a grid of verse numbers for one book and chapter of a Bible infobase and reports the
 * tapped verse to the host activity. The infobase code, book and chapter come from the arguments
 * on first creation, or from the saved state after recreation, and are written back in
 * onSaveInstanceState. onAttach requires the host to implement BibleVerseListener. The host is
 * told when the view is ready and whenever a verse is tapped.
 */
package info.fenrivio.mobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.infobase.InfobaseManager;

public class BibleVerseListFragment extends Fragment {
    private String mInfobaseCode;
    private int mBookId;
    private int mChapter;
    private BibleVerseListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments; on first creation the arguments must be
        // present, or getArguments() returns null and the calls fail.
        if (savedInstanceState != null) {
            mInfobaseCode = savedInstanceState.getString("infobaseCode");
            mBookId = savedInstanceState.getInt("bookId");
            mChapter = savedInstanceState.getInt("chapter");
        } else {
            mInfobaseCode = getArguments().getString("infobaseCode");
            mBookId = getArguments().getInt("bookId");
            mChapter = getArguments().getInt("chapter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.bible_verses, container, false);

        InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());

        // The verse numbers for this book and chapter come from the Bible infobase and feed the
        // grid adapter.
        Integer[] verses = infobaseManager.getBibleInfobase(mInfobaseCode).getVerses(mBookId, mChapter);

        GridView gridView = (GridView) layout.findViewById(R.id.gridView);

        // Create a new VerseAdapter of verse numbers and set it as the Adapter for this GridView
        gridView.setAdapter(new VerseAdapter(verses));

        // Set the item click handler for the verse grid
        gridView.setOnItemClickListener(new ItemClickHandler());

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mCallback is already set by onAttach, which runs before the view is created.
        mCallback.onVerseViewCreated();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save everything that we need to restore later
        outState.putString("infobaseCode", mInfobaseCode);
        outState.putInt("bookId", mBookId);
        outState.putInt("chapter", mChapter);
    }

    /*
     * Let's make sure that the activity implements our listeners
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // If the cast fails, a new ClassCastException naming the activity replaces the
            // original.
            mCallback = (BibleVerseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BibleVerseListener");
        }
    }

    // When a verse is selected
    private class ItemClickHandler implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The reported verse is the 1-based grid position, not the value stored in the
            // adapter; tapping the third cell reports 3, whatever verses[2] holds.
            mCallback.onVerseChange(position + 1);
        }
    }

    /**
     * Adapts the verse number array into one text cell per verse.
     */
    public class VerseAdapter extends BaseAdapter {
        private Integer[] mVerses;

        public VerseAdapter(Integer[] verses) {
            mVerses = verses;
        }

        public final int getCount() {
            return mVerses.length;
        }

        public final String getItem(int i) {
            return String.valueOf(mVerses[i]);
        }

        public final long getItemId(int i) {
            // Item ids are simply the positions.
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            TextView textView;

            // A recycled cell is reused; otherwise a new one is inflated with no parent, and the
            // grid then attaches it.
            if (view == null) {
                textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.grid_textview, null);
            } else {
                textView = (TextView) view;
            }

            textView.setText(getItem(i));

            return textView;
        }
    }

    /**
     * This interface is used to communicate with the activities that attach
     * this fragment
     */
    public interface BibleVerseListener {
        /**
         * Called with the 1-based position of the tapped verse.
         */
        public void onVerseChange(int verse);
        /**
         * Called once the verse grid view has been created.
         */
        public void onVerseViewCreated();
    }
}
