/*
 * Lists the saved Bible bookmarks of the current infobase, each row showing the reference and
 * source text read from a cursor, and returns a picked bookmark's chapter id and verse to the
 * calling activity. The dao field feeds the list and is closed in onDestroy, while deletion opens
 * and closes a separate dao of its own.
 */
package info.fenrivio.mobile.activities;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import info.fenrivio.mobile.database.BibleBookmarkDao;

public class BibleBookmarkActivity extends BookmarkActivity {

	private BibleBookmarkDao dao = new BibleBookmarkDao(this);
	
	@Override
	protected void fillData() {
		Cursor cursor = dao.listByInfobaseCode(getInfobaseCode());
		setListAdapter(new SimpleCursorAdapter(
			this, android.R.layout.simple_list_item_2, cursor, 
      		new String[] { "reference", "sourceText" }, 
			new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void deleteBookmark(int position) {
		if (position >= 0) {
			// The adapter item at a position is the cursor moved to that row, so the id is read
			// from it by column index. A negative position is ignored.
			int bookmarkId = ((Cursor) getListAdapter().getItem(position)).getInt(BibleBookmarkDao.COLUMN_INDEX_ID);
			BibleBookmarkDao dao = new BibleBookmarkDao(this);
			dao.delete(bookmarkId);
			dao.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (position >= 0) {
			Cursor cursor = (Cursor) l.getItemAtPosition(position);
			long chapterId = cursor.getLong(BibleBookmarkDao.COLUMN_INDEX_CHAPTER_ID);
			int verse = cursor.getInt(BibleBookmarkDao.COLUMN_INDEX_VERSE_NUMBER);
			Intent out = new Intent();
			out.putExtra("fragmentTag", getFragmentTag());
			out.putExtra("infobaseCode", getInfobaseCode());
			out.putExtra("chapterId", chapterId);
			out.putExtra("verse", verse);
			setResult(RESULT_OK, out);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Closing here pairs with the dao created when the activity was built, which fillData uses
		// for every listing.
		dao.close();
		super.onDestroy();
	}
}
