package info.fenrivio.mobile.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import info.fenrivio.mobile.R;

/**
 * Base list activity for bookmarks, with a context menu to delete them
 */
public abstract class BookmarkActivity extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * Menu.FIRST serves as the id of the only context menu item.
     */
    private static final int DELETE_ID = Menu.FIRST;

    private String mFragmentTag;
    private String mInfobaseCode;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setOnItemClickListener(this);

        Bundle extras = getIntent().getExtras();

        // Saved state is read first, then the intent extras.
        if (savedInstanceState != null) {
            mFragmentTag = savedInstanceState.getString("fragmentTag");
            mInfobaseCode = savedInstanceState.getString("infobaseCode");
        } else if (extras == null) {
            // With neither saved state nor extras, the method stops before fillData and menu
            // registration. The list stays empty and has no delete menu.
            return;
        } else {
            mFragmentTag = extras.getString("fragmentTag");
            mInfobaseCode = extras.getString("infobaseCode");
        }

        // Must run after the tag and code are set, since subclasses read them through the getters.
        fillData();
        registerForContextMenu(getListView());
    }

    /**
     * Called when the activity is about to be destroyed in order to save the state
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store the fragment tag and infobase code
        outState.putString("fragmentTag", mFragmentTag);
        outState.putString("infobaseCode", mInfobaseCode);
    }

    protected String getInfobaseCode() {
        return mInfobaseCode;
    }

    protected String getFragmentTag() {
        return mFragmentTag;
    }

    /**
     * Called to populate this ListActivity.
     */
    abstract protected void fillData();

    /*
     * The following methods handle a long press and popup a context menu with its associated options
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.delete_bookmark);
    }

    /**
     * Called when one of the options is selected in the context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The position comes from the long-pressed row. The list is refilled afterwards so
                // it matches the remaining bookmarks.
                deleteBookmark(info.position);
                fillData();
                return true;
        }
        // Items other than delete go to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * adapterPosition is the row's position in the list adapter.
     */
    protected abstract void deleteBookmark(int adapterPosition);
}
