/*
 * Lets the user pick a message from an infobase's list and returns the chosen message id to the
 * calling activity. onCreate restores state, builds the search box, two sort tabs and the list,
 * loads every message bean of the infobase once, and then runs search. search refills
 * mListViewItems, the same list object the adapter wraps, from mMessageBeanList by filtering on
 * the query text and sorting by the current tab. Typing, clearing the box and switching tabs all
 * call search again. Tapping a row ends the activity with the fragment tag and the message id as
 * its result.
 */
package info.fenrivio.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.beans.MessageBean;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.infobase.MessageInfobase;
import info.fenrivio.mobile.util.textfilter.WordFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageNavActivity extends Activity implements TabHost.OnTabChangeListener {

    private EditText mQueryTextView;
    private ImageView mCloseButton;
    private ListView mListView;
    private TextView mNumHitsView;
    private ArrayAdapter<MessageBean> mListViewAdapter;

    private String mFragmentTag;
    private String mInfobaseCode;
    /**
     * Message to highlight and scroll to on the first search; zero or less means none.
     */
    private long mMessageId;
    private String mSearchText;
    private int mSortBy;

    /**
     * Full set of beans for the infobase; loadMessageTitles replaces this list with the infobase's
     * own.
     */
    private List<MessageBean> mMessageBeanList = new ArrayList<>();
    /**
     * The filtered, sorted rows the adapter shows; search clears and refills this same object, so
     * it must not be reassigned.
     */
    private List<MessageBean> mListViewItems = new ArrayList<>();

    /**
     * Limits the preselection of mMessageId to the first search.
     */
    private boolean mFirstTimeSearch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate and setContentView so the inflated views take
        // the dark theme.
        setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_nav);

        Bundle args = getIntent().getExtras();

        mSearchText = "";
        mSortBy = MessageBean.SORT_BY_DATE;

        // Saved state wins over the intent extras, so a recreated activity keeps its query and
        // sort order; with neither, the query stays "" and sorting is by date.
        if (savedInstanceState != null) {
            mFragmentTag = savedInstanceState.getString("fragmentTag");
            mInfobaseCode = savedInstanceState.getString("infobaseCode");
            mMessageId = savedInstanceState.getLong("messageId");
            mSearchText = savedInstanceState.getString("searchText");
            mSortBy = savedInstanceState.getInt("sortBy");
        }
        else if (args != null) {
            mFragmentTag = args.getString("fragmentTag");
            mInfobaseCode = args.getString("infobaseCode");
            mMessageId = args.getLong("messageId");
        }

        mQueryTextView = (EditText)findViewById(R.id.search_text);
        // The text is set before the watcher is attached; otherwise setText would fire
        // afterTextChanged and run search before the adapter and list exist.
        mQueryTextView.setText(mSearchText);
        mQueryTextView.addTextChangedListener(mOnTextChangedListener);
        mCloseButton = (ImageView)findViewById(R.id.abs__search_close_btn);
        mCloseButton.setOnClickListener(mOnClickListener);

        TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost found by id needs setup before any addTab.
        tabHost.setup();

        // tab ids are the sort orders: 0 = by date, 1 = by title
        tabHost.addTab(
                tabHost.newTabSpec(String.valueOf(MessageBean.SORT_BY_DATE)).
                        setIndicator(getResources().getString(R.string.sort_by_date)).
                        setContent(new DummyTabFactory(this)));

        tabHost.addTab(
                tabHost.newTabSpec(String.valueOf(MessageBean.SORT_BY_TITLE)).
                        setIndicator(getResources().getString(R.string.sort_by_title)).
                        setContent(new DummyTabFactory(this)));

        // The listener is attached after both tabs exist, since adding the first tab makes it
        // current and would otherwise call onTabChanged before the messages are loaded.
        tabHost.setOnTabChangedListener(this);

        mNumHitsView = (TextView)findViewById(R.id.search_results_hits);

        mListViewAdapter = new MessageBeanListAdapter(this, mListViewItems);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mListViewAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mListViewItems, the adapter's backing list, so it matches the
                // filtered, sorted order on screen.
                MessageBean messageBean = mListViewItems.get(position);
                long messageId = messageBean.getMessageId();
                notifyParent(messageId);
            }
        });

        // Must run before search, which reads mMessageBeanList.
        loadMessageTitles();

        search();
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab ids are the sort constants as strings, so parsing the id back gives the new sort
        // order.
        mSortBy = Integer.parseInt(tabId);
        search();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTag", mFragmentTag);
        outState.putString("infobaseCode", mInfobaseCode);
        outState.putLong("messageId", mMessageId);
        outState.putString("searchText", mSearchText);
        outState.putInt("sortBy", mSortBy);
    }

    /**
     * Sends the picked id and the fragment tag from the intent back as a RESULT_OK result and
     * closes the activity.
     */
    public void notifyParent(long messageId) {
        Intent data = new Intent();
        data.putExtra("fragmentTag", mFragmentTag);
        data.putExtra("messageId", messageId);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Called when the "close" button is clicked.
     */
    private void onCloseClicked() {
        // Only a non-empty box is cleared; setText("") fires the watcher, so search reruns with an
        // empty query and lists every message.
        if (!TextUtils.isEmpty(mQueryTextView.getText())) {
            mQueryTextView.setText("");
            mQueryTextView.requestFocus();
        }
    }

    // updates search results as user presses keys
    public void search() {
        // The filter is built even for an empty query but is consulted only when there is text;
        // with null or empty text every bean is kept.
        WordFilter filter = new WordFilter(mSearchText);

        mListViewItems.clear();
        for (MessageBean messageBean : mMessageBeanList) {
            boolean addEntry = true;
            if (mSearchText != null && mSearchText.length() != 0) {
                addEntry = includeEntry(messageBean, filter);
            }
            if (addEntry) {
                // Each kept bean gets the current sort order before Collections.sort applies the
                // beans' own ordering.
                messageBean.setSortBy(mSortBy);
                mListViewItems.add(messageBean);
            }
        }
        Collections.sort(mListViewItems);
        mListViewAdapter.notifyDataSetChanged();
        // Scrolls back to the top because the rows have changed.
        mListView.setSelection(0);

        // On the first search only, the bean with mMessageId is marked selected and its row
        // scrolled to; e.g. id 42 sorted to index 3 gives setSelection(3). Nothing here clears the
        // flag, so that row stays highlighted in later searches.
        if (mFirstTimeSearch && mMessageId > 0) {
            for (int segNum = 0; segNum < mListViewItems.size(); segNum++) {
                MessageBean messageBean = mListViewItems.get(segNum);
                if (messageBean.getMessageId() == mMessageId) {
                    messageBean.setSelected(true);
                    mListView.setSelection(segNum);
                    break;
                }
            }
        }
        // Cleared even when no id was given or none matched.
        mFirstTimeSearch = false;
        // The hit count is the number of rows left after filtering.
        mNumHitsView.setText(getResources().getString(R.string.search_results_num_hits, mListViewItems.size()));
    }

    /**
     * Binds each bean to a three-line row showing reference number, title and location.
     */
    public class MessageBeanListAdapter extends ArrayAdapter<MessageBean> {
        MessageBeanListAdapter(Context context, List<MessageBean> items) {
            super(context, android.R.layout.simple_list_item_2, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list has no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.three_line_list_item, null);
            }

            MessageBean messageBean = getItem(position);

            // Both branches set the background because a recycled row keeps the colour of the bean
            // it showed before.
            if (messageBean.isSelected()) {
                convertView.setBackgroundColor(Color.rgb(68,68,68));
            }
            else {
                Resources resources = getResources();
                int backgroundColorDark = resources.getColor(R.color.dark_webview_background_color);
                convertView.setBackgroundColor(backgroundColorDark);
            }

            ((TextView)convertView.findViewById(R.id.text1)).setText(messageBean.getRefNum());
            ((TextView)convertView.findViewById(R.id.text2)).setText(messageBean.getTitle());
            ((TextView)convertView.findViewById(R.id.text3)).setText(messageBean.getLocation());

            return convertView;
        }
    }

    /**
     * The tabs only switch the sort order and the list sits outside the tab content, so each tab
     * gets an empty view of zero minimum size.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        public View createTabContent(String tag) {
            View view = new View(mContext);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == mCloseButton) {
                onCloseClicked();
            }
        }
    };

    private final TextWatcher mOnTextChangedListener = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {
            // Stores the text in mSearchText, which onSaveInstanceState keeps, before filtering
            // again.
            mSearchText = s.toString();
            search();
        }
    };

    protected boolean includeEntry(MessageBean messageBean, WordFilter filter) {
        // The query is matched against reference number, title and location joined by spaces, the
        // same three fields each row shows.
        String text = messageBean.getRefNum() + " " +
                messageBean.getTitle() + " " +
                messageBean.getLocation();
        return filter.matches(text);
    }

    private void loadMessageTitles() {
        // Looks up the infobase by mInfobaseCode and takes all of its message beans.
        MessageInfobase messageInfobase = InfobaseManager.getInstance(this).getMessageInfobase(mInfobaseCode);
        mMessageBeanList = messageInfobase.messageBeans();
    }
}
