/*
 * Bookmark screen where deleting, filling data and item clicks do nothing, and onDestroy only
 * passes through to BookmarkActivity.
 */
package info.fenrivio.mobile.activities;

import android.view.View;
import android.widget.AdapterView;

public class MessageBookmarkActivity extends BookmarkActivity {

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void deleteBookmark(int position) {}

	@Override
	protected void fillData() {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
}
