/*
 * Lets the user pick a Bible book, chapter and verse through three tabs and returns the chosen
 * position to the calling activity. The starting chapter id comes from the intent or saved state
 * and is turned into a BiblePosition. That position feeds the tab fragments' arguments, and the
 * listener callbacks update it. Picking a book resets chapter and verse and rebuilds both later
 * tabs. Picking a chapter resets the verse and rebuilds the verse tab. Picking a verse, or
 * pressing accept, converts the position back to a chapter id and finishes with RESULT_OK.
 */
package info.fenrivio.mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.infobase.BibleInfobase;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.BiblePosition;
import info.fenrivio.mobile.util.UiHelper;

import java.util.HashMap;

public class BibleNavActivity extends AppCompatActivity implements BibleBookListFragment.BibleBookListener,
		BibleChapterListFragment.BibleChapterListener, BibleVerseListFragment.BibleVerseListener {
    
	private String mLanguageCode;
	private String mInfobaseCode;
	private BiblePosition biblePosition;
	private String mFragmentTag;
	long mChapterId;
	TabHost mTabHost;
    TabManager mTabManager;
    
    private final static String LAST_TAB_TAG = "lastTabIndex";
    private final static String TAG_BIBLE_BOOKS = "bibleBooks";
    private final static String TAG_BIBLE_CHAPTERS = "bibleChapters";
    private final static String TAG_BIBLE_VERSES = "bibleVerses";
    
	@Override
	public void onCreate(Bundle icicle) {
		// The action bar is hidden and the theme is set before super.onCreate, so the theme
		// applies to the views inflated afterwards.
		if (getSupportActionBar() != null) getSupportActionBar().hide();
		setTheme(UiHelper.currentTheme(this));
		super.onCreate(icicle);
		setContentView(R.layout.activity_bible_nav);
		Bundle extras = getIntent().getExtras();
		if (icicle != null) {
	    	mFragmentTag = icicle.getString("fragmentTag");
	    	mInfobaseCode = icicle.getString("infobaseCode");
	    	mLanguageCode = icicle.getString("languageCode");
	        mChapterId = icicle.getLong("chapterId");
	    } else {
	    	// With neither saved state nor extras, the method returns early, so no accept handler,
	    	// tabs or title are set up.
	    	if (extras == null) return;
	    	mFragmentTag = extras.getString("fragmentTag");
	    	mInfobaseCode = extras.getString("infobaseCode");
	    	mLanguageCode = extras.getString("languageCode");
	        mChapterId = extras.getLong("chapterId");
	    }
		View saveBiblePosition = findViewById(R.id.tb_accept);
	    saveBiblePosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyParent();
			}
		});
		InfobaseManager manager = InfobaseManager.getInstance(this);
		BibleInfobase bibleInfobase = manager.getBibleInfobase(mInfobaseCode);
	    // The stored chapter id becomes a book, chapter and verse position, and all later
	    // navigation edits this object in place.
	    biblePosition = bibleInfobase.biblePosition(mChapterId);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabManager = new TabManager(this, mTabHost, R.id.topFragment);
		// Each tab gets its own bundle, built from the position at this moment. Later changes
		// reach the chapter and verse tabs only through reloadFragment.
		mTabManager.addTab(mTabHost.newTabSpec(TAG_BIBLE_BOOKS).setIndicator(getResources().getString(R.string.book)),
			BibleBookListFragment.class, fragmentArguments());
		mTabManager.addTab(mTabHost.newTabSpec(TAG_BIBLE_CHAPTERS).setIndicator(getResources().getString(R.string.chapter)),
			BibleChapterListFragment.class, fragmentArguments());
		mTabManager.addTab(mTabHost.newTabSpec(TAG_BIBLE_VERSES).setIndicator(getResources().getString(R.string.verse)),
			BibleVerseListFragment.class, fragmentArguments());
		if (icicle != null) {
			// Brings back the tab that was showing before the activity was recreated.
			mTabHost.setCurrentTabByTag(icicle.getString(LAST_TAB_TAG));
        }
		updateTitle();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);
		args.putString("fragmentTag", mFragmentTag);
		args.putString("infobaseCode", mInfobaseCode);
		args.putString("languageCode", mLanguageCode);
		args.putString(LAST_TAB_TAG, mTabHost.getCurrentTabTag());
    	// The position is saved as a chapter id, the same form it was received in, so onCreate
    	// rebuilds it the same way. The verse is not part of the saved state.
    	long chapterId = InfobaseManager.getInstance(this).getBibleInfobase(mInfobaseCode).chapterId(biblePosition);
		args.putLong("chapterId", chapterId);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_bible_nav, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_accept) 
		{
			notifyParent();
			return true;
		}
		return super.onOptionsItemSelected(item);		
	} 
	
	private Bundle fragmentArguments() {
		Bundle args = new Bundle();
		args.putString("infobaseCode", mInfobaseCode);
		args.putString("languageCode", mLanguageCode);
		args.putInt("bookId", biblePosition.getBookId());
		args.putInt("chapter", biblePosition.getChapter());
		return args;
	}
	
	public void notifyParent() {
    	// The fragment tag received at start is sent back unchanged, together with the chapter id
    	// and the verse.
    	long chapterId = InfobaseManager.getInstance(this).getBibleInfobase(mInfobaseCode).chapterId(biblePosition);
		Intent out = new Intent();
		out.putExtra("fragmentTag", mFragmentTag);
		out.putExtra("chapterId", chapterId);	
		out.putExtra("verse", biblePosition.getVerse());	
		setResult(RESULT_OK, out);
		finish();
	}
	
	private void updateTitle() {
        InfobaseManager manager = InfobaseManager.getInstance(this);
        BibleInfobase infobase = manager.getBibleInfobase(mInfobaseCode);
        String bookName = infobase.getBookName(biblePosition.getBookId());
	    TextView textView = (TextView) findViewById(R.id.bibleReference);
	    // Example: a book named "Ruth", chapter 2 and code "ABC" give "Ruth 2 (ABC)".
	    textView.setText(String.format("%s %d (%s)", bookName, biblePosition.getChapter(), infobase.getCode()));
	}
	
	@Override
	public void onBookViewCreated() {
    	// Each view-created callback selects the tab of the fragment whose view was just created.
    	mTabManager.showFragment(TAG_BIBLE_BOOKS);
	}

	@Override
	public void onBookChange(int bookId) {
        biblePosition.setBookId(bookId);
        // A new book always restarts at chapter 1, verse 1, before the dependent tabs are rebuilt
        // from these values.
        biblePosition.setChapter(1);
        biblePosition.setVerse(1);
        updateTitle();
        // Both dependent tabs are rebuilt with the updated arguments before the chapter tab is
        // shown, so the grid lists the new book's chapters.
        mTabManager.reloadFragment(TAG_BIBLE_CHAPTERS, fragmentArguments());
        mTabManager.reloadFragment(TAG_BIBLE_VERSES, fragmentArguments());
		mTabManager.showFragment(TAG_BIBLE_CHAPTERS);
	}

	@Override
	public void onChapterViewCreated() {
    	mTabManager.showFragment(TAG_BIBLE_CHAPTERS);
	}

	@Override
	public void onChapterChange(int chapter) {
	    biblePosition.setChapter(chapter);
	    biblePosition.setVerse(1);
        updateTitle();
        // Only the verse tab depends on the chapter, so only it is rebuilt.
        mTabManager.reloadFragment(TAG_BIBLE_VERSES, fragmentArguments());
        mTabManager.showFragment(TAG_BIBLE_VERSES);
	}

	@Override
	public void onVerseViewCreated() {
    	mTabManager.showFragment(TAG_BIBLE_VERSES);
	}

	@Override
	public void onVerseChange(int verse) {
        biblePosition.setVerse(verse);
        // Choosing a verse completes the selection at once, with no separate accept step.
        notifyParent();
	}
	
	/**
	 * Keeps one TabInfo per tag and gives TabHost empty placeholder views, while the real content
	 * is fragments in one container. When tabs are switched through onTabChanged, only the current
	 * tab's fragment stays attached.
	 */
	public static class TabManager implements TabHost.OnTabChangeListener {
	    
		private final FragmentActivity mActivity;
	    private final TabHost mTabHost;
	    private final int mContainerId;
	    private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	    TabInfo mLastTab;

	    static final class TabInfo {
	        private final String tag;
	        private final Class<?> clss;
	        private final Bundle args;
	        private Fragment fragment;

	        TabInfo(String _tag, Class<?> _class, Bundle _args) {
	            tag = _tag;
	            clss = _class;
	            args = _args;
	        }
	    }

	    static class DummyTabFactory implements TabHost.TabContentFactory {
	        private final Context mContext;

	        public DummyTabFactory(Context context) {
	            mContext = context;
	        }

	        public View createTabContent(String tag) {
	            View v = new View(mContext);
	            v.setMinimumWidth(0);
	            v.setMinimumHeight(0);
	            return v;
	        }
	    }

	    public TabManager(FragmentActivity activity, TabHost tabHost, int container) {
	        mActivity = activity;
	        mTabHost = tabHost;
	        mContainerId = container;
	        mTabHost.setOnTabChangedListener(this);
	    }

	    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
	        tabSpec.setContent(new DummyTabFactory(mActivity));
	        String tag = tabSpec.getTag();
	        TabInfo info = new TabInfo(tag, clss, args);
	        // A fragment left under the same tag by an earlier instance is reused, but it is
	        // detached so that tab selection alone decides what is attached.
	        info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	        if (info.fragment != null && !info.fragment.isDetached()) {
	            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	            ft.detach(info.fragment);
	            ft.commit();
	        }
	        mTabs.put(tag, info);
	        mTabHost.addTab(tabSpec);
	    }

	    public void onTabChanged(String tabId) {
	        TabInfo info = mTabs.get(tabId);
	        // Selecting the tab that is already current does nothing. Otherwise the previous
	        // fragment is detached, and the new one is attached, or built from its stored class
	        // and arguments on first use.
	        if (mLastTab != info) {
	            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	            if (mLastTab != null && mLastTab.fragment != null) {
	                ft.detach(mLastTab.fragment);
	            }
	            if (info != null) {
	                if (info.fragment == null) {
	                    info.fragment = Fragment.instantiate(mActivity, info.clss.getName(), info.args);
	                    ft.add(mContainerId, info.fragment, info.tag);
	                } else {
	                    ft.attach(info.fragment);
	                }
	            }
	            mLastTab = info;
	            ft.commit();
	            // Running the pending transactions at once applies the switch before control
	            // returns to TabHost.
	            mActivity.getSupportFragmentManager().executePendingTransactions();
	        }
	    }
	    
	    public void showFragment(String fragmentTag) {
	    	mTabHost.setCurrentTabByTag(fragmentTag);
	    }
	    
	    /**
	     * Replaces a tab's fragment with a fresh instance built from the given arguments. The new
	     * instance is added and detached in the same transaction, so it stays hidden until its tab
	     * is next switched to through onTabChanged.
	     */
	    public void reloadFragment(String tag, Bundle args) {
	        TabInfo info = mTabs.get(tag);
	        if (info != null) {
        	    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	            if (info.fragment != null) {
            		ft.remove(info.fragment);
	            }
	            info.fragment = Fragment.instantiate(mActivity, info.clss.getName(), args);
	            ft.add(mContainerId, info.fragment, info.tag);
	            ft.detach(info.fragment);
	            ft.commit();
	            mActivity.getSupportFragmentManager().executePendingTransactions();
	        }
	    }
	    
	}
}
