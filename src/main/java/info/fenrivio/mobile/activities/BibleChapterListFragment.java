/*
 * Shows the chapter numbers of one book as a grid and reports the chosen chapter to the host,
 * which must implement BibleChapterListener. Infobase code, book id and current chapter are
 * restored from saved state, or taken from the arguments on first creation, and are saved again in
 * onSaveInstanceState. onCreateView builds the grid from the infobase's chapter array and scrolls
 * to the current chapter, and onViewCreated then signals the host.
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

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.infobase.InfobaseManager;

public class BibleChapterListFragment extends BibleNavListFragment {

	private String mInfobaseCode;
	private int mBookId;
	private int mChapter;
	private BibleChapterListener mCallback;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
	    View view = inflater.inflate(R.layout.bible_chapters, container, false);
	    // The array comes from the infobase for the current book. Its values are only used as
	    // labels, while chapter numbers are derived from grid positions.
	    Integer[] chapters = InfobaseManager.getInstance(getActivity()).getBibleInfobase(mInfobaseCode).getChapters(mBookId);
		GridView grid = (GridView) view.findViewById(R.id.gridView);
        grid.setAdapter(new ChapterAdapter(chapters));
        grid.setOnItemClickListener(new ItemClickHandler());
        // A chapter of zero or less means none is current. Grid positions start at 0 and chapters
        // start at 1, so chapter 5 scrolls the grid to position 4.
        if (mChapter > 0) grid.setSelection(mChapter-1);
	    return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCallback.onChapterViewCreated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("infobaseCode", mInfobaseCode);
        outState.putInt("bookId", mBookId);
        outState.putInt("chapter", mChapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (BibleChapterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BibleChapterListener");
        }
    }

	public interface BibleChapterListener {
		void onChapterChange(int chapter);
		void onChapterViewCreated();
	}
	
	public class ChapterAdapter extends BaseAdapter {
		
	    private Integer[] mChapters;

	    public ChapterAdapter(Integer[] chapters) {
	        mChapters = chapters;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        TextView chapter;
	        // A recycled view is reused as it is, and only its text is replaced for the new
	        // position.
	        if (convertView == null) {
	            chapter = (TextView) getActivity().getLayoutInflater().inflate(R.layout.grid_textview, null);
	        } else {
	            chapter = (TextView) convertView;
	        }
	        // The label is the array value at this position turned into text, while getItemId
	        // simply returns the position itself.
	        chapter.setText(getItem(position));
	        return chapter;
	    }
	    
	    public final int getCount() {
	        return mChapters.length;
	    }
	    
	    public final String getItem(int position) {
	        return String.valueOf(mChapters[position]);
	    }
	    
	    public final long getItemId(int position) {
	        return position;
	    }
	}

	private class ItemClickHandler implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The chapter is computed from the tapped position, not from the label shown, so
            // position 0 gives chapter 1 and position 9 gives chapter 10. It is stored before the
            // host is told so that saved state keeps it.
            mChapter = position+1;
            mCallback.onChapterChange(mChapter);
        }
    }
	
}
