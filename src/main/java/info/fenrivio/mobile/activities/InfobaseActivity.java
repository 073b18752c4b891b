/*
 * Hosts one or two infobase fragments stacked in a top and a bottom container, and routes the
 * fragments' callbacks to helper activities started for a result. The shared state is a set of
 * fragment tags: topFragmentTag and botFragmentTag name the occupant of each pane,
 * activeFragmentTag names the pane that bookmark and search act on, and splitMode decides whether
 * the bottom pane takes space. Opening, splitting and closing each rebuild fragments in a
 * transaction and persist the pair of pane codes as a startup marker, so a later launch can reopen
 * the same pair. onCreate either restores the tags from saved state or opens a first infobase, and
 * onFragmentViewCreated then adds a parallel pane once that first view exists.
 */
package info.fenrivio.mobile.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.database.InfobaseMarkerProvider;
import info.fenrivio.mobile.database.StartupMarkerProvider;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.UiHelper;
import info.fenrivio.mobile.valueobject.BibleInfobaseVo;
import info.fenrivio.mobile.valueobject.InfobaseMarker;
import info.fenrivio.mobile.valueobject.InfobaseVo;
import info.fenrivio.mobile.valueobject.StartupMarker;

import java.lang.reflect.Field;
import java.util.Locale;

public class InfobaseActivity extends AppCompatActivity implements InfobaseFragment.InfobaseListener {

    /**
     * Request codes that decide which branch of onActivityResult handles a returning activity; the
     * three navigation codes share one branch.
     */
    private static final int ACTIVITY_RESULT_SPLIT_VIEW = 1;
    private static final int ACTIVITY_RESULT_BIBLE_NAV = 2;
    private static final int ACTIVITY_RESULT_SEARCH = 3;
    private static final int ACTIVITY_RESULT_BOOKMARK = 5;
    private static final int ACTIVITY_RESULT_OPEN_INFOBASE = 6;

    private static int fragmentCounter = 0;

    /**
     * Tags of the fragments currently in the top and bottom containers; null means the container
     * is empty, and they are rebuilt from saved state on recreation.
     */
    private String topFragmentTag;
    private String botFragmentTag;
    /**
     * Tag of the pane that getActiveFragment resolves, used by showBookmarks and search; null only
     * before anything has been opened or after a split has been closed.
     */
    private String activeFragmentTag;

    private boolean splitMode;
    /**
     * Set only on a fresh launch and cleared by the first onFragmentViewCreated, so the parallel
     * pane from a saved marker is added at most once.
     */
    private StartupMarker startupMarker;

    /**
     * Held in a field so the same instance can be unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that inflated views
        // pick it up.
        setTheme(UiHelper.currentTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        disableHardwareMenuButton();
        initPreferencesListener();
        // Runs before any fragment exists, so the toolbar is hidden from the first frame.
        updateAllToolbarButtonStates();
        // The fragment manager restores the fragments themselves; only the tags and the split flag
        // need to come back here. Taking the max keeps the static counter from moving backwards if
        // it already ran higher in this process.
        if (savedInstanceState != null) {
            topFragmentTag = savedInstanceState.getString("topFragmentTag");
            botFragmentTag = savedInstanceState.getString("botFragmentTag");
            activeFragmentTag = savedInstanceState.getString("fragmentTag");
            splitMode = savedInstanceState.getBoolean("splitMode", false);
            fragmentCounter = Math.max(fragmentCounter, savedInstanceState.getInt("fragmentCounter"));
        } else {
            // A startup marker wins over an explicit infobase code; with neither, the picker opens
            // with a null tag, and cancelling it finishes the activity because no tag is active
            // yet.
            String infobaseCode = getIntent().getStringExtra("infobaseCode");
            startupMarker = getIntent().getParcelableExtra("startupMarker");
            if (startupMarker != null) {
                onOpenInfobase(startupMarker);
            } else if (infobaseCode != null) {
                onOpenInfobase(infobaseCode, getIntent().getBundleExtra("args"));
            } else {
                onClickInfobase(null);
            }
        }
    }

    @Override
    public void onFragmentViewCreated(String tag) {
        // The split source is topFragmentTag, which onOpenInfobase has just set, so a marker
        // holding a main code and a parallel code ends up with the main infobase on top and the
        // parallel one added below it.
        if (startupMarker != null && startupMarker.getParallelInfobaseCode() != null) {
            InfobaseMarker marker = fetchInfobaseMarker(startupMarker.getParallelInfobaseCode());
            if (marker != null) {
                Bundle args = new Bundle();
                args.putParcelable("infobaseMarker", marker);
                onStartSplitView(topFragmentTag, marker.getInfobaseCode(), args);
            }
        }
        startupMarker = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied on every start so a restored splitMode gives the bottom container its weight
        // again.
        updateLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topFragmentTag", topFragmentTag);
        outState.putString("botFragmentTag", botFragmentTag);
        outState.putString("fragmentTag", activeFragmentTag);
        outState.putBoolean("splitMode", splitMode);
        outState.putInt("fragmentCounter", fragmentCounter);
    }

    public void openSettings() {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    private void disableHardwareMenuButton() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a hidden field; if the field is absent or inaccessible the exception
            // is only printed and the activity carries on.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClickSplitView(String tag) {
        showSplitViewDialog(tag);
    }

    @Override
    public void onClickMessageIntro(String tag) {
        showMessageIntro();
    }

    @Override
    public void onClickSettings(String tag) {
        openSettings();
    }

    private void initPreferencesListener() {
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only font, night mode and text size keys trigger recreate; the rebuilt activity
                // gets its panes back through onSaveInstanceState.
                if ("pref_font".equals(key) || "pref_night_mode".equals(key) || "pref_text_size".equals(key)) {
                    recreate();
                }
            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onClickXref(String tag, long[] sourceIds) {
        // sourceIds must hold at least one id, since its first element supplies the reference
        // title.
        InfobaseFragment fragment = findFragmentByTag(tag);
        if (fragment == null) return;

        Intent intent = fragment.getCrossReferenceIntent();
        intent.putExtra("sourceId", sourceIds);
        intent.putExtra("referenceTitle", fragment.referenceTitle(sourceIds[0]));

        // The opposite pane's code is passed along only in split mode, when such a pane exists.
        InfobaseFragment otherFragment = getOppositeFragment(tag);
        if (otherFragment != null) {
            intent.putExtra("oppositeInfobaseCode", otherFragment.getInfobaseCode());
        }

        startActivity(intent);
    }

    @Override
    public void onScrollTo(String tag, Bundle extras) {
        // Scroll and move are mirrored only in split mode and only when the source fragment is an
        // instance of the other pane's class, so two Bible panes follow each other while a Bible
        // pane and a message pane do not.
        if (!splitMode) return;

        InfobaseFragment fragment = findFragmentByTag(tag);
        InfobaseFragment other = getOppositeFragment(tag);

        if (fragment != null && other != null && other.getClass().isInstance(fragment)) {
            other.scrollTo(extras);
        }
    }

    @Override
    public void onMove(String tag, Bundle extras) {
        if (!splitMode) return;

        InfobaseFragment fragment = findFragmentByTag(tag);
        InfobaseFragment other = getOppositeFragment(tag);

        if (fragment != null && other != null && other.getClass().isInstance(fragment)) {
            other.syncWith(extras);
        }
    }

    @Override
    public void onClickInfobase(String tag) {
        // The caller's tag travels through the picker and back in its result, naming the pane to
        // replace; a null tag means the top pane.
        Intent intent = new Intent(this, OpenInfobaseActivity.class);
        intent.putExtra("fragmentTag", tag);
        startActivityForResult(intent, ACTIVITY_RESULT_OPEN_INFOBASE);
    }

    @Override
    public void onClickReference(String tag) {
        InfobaseFragment fragment = findFragmentByTag(tag);
        if (fragment == null) return;

        // Marked active before the intent check, so the pane becomes active even if it offers no
        // table of contents.
        setActiveTag(tag);
        Intent intent = fragment.getTableOfContentsIntent();
        if (intent == null) return;

        startActivityForResult(intent, ACTIVITY_RESULT_BIBLE_NAV);
    }

    @Override
    public void onClickBookmarks(String tag) {
        setActiveTag(tag);
        showBookmarks();
    }

    private void showBookmarks() {
        InfobaseFragment fragment = getActiveFragment();
        if (fragment == null) return;

        Intent intent = fragment.getBookmarksIntent();
        if (intent == null) return;

        startActivityForResult(intent, ACTIVITY_RESULT_BOOKMARK);
    }

    private void showMessageIntro() {
        Intent intent = new Intent(this, MessageIntroActivity.class);
        startActivity(intent);
    }

    /**
     * Returns null both when no marker is stored and when the query fails (the failure is logged);
     * callers treat either case as having nothing to restore.
     */
    private InfobaseMarker fetchInfobaseMarker(String infobaseCode) {
        InfobaseMarker marker = null;
        try {
            marker = new InfobaseMarkerProvider(this).find(infobaseCode);
        } catch (SQLException e) {
            Log.e("InfobaseActivity", e.getMessage());
        }
        return marker;
    }

    /**
     * If no marker is stored for the main code, the picker is shown instead of an empty screen.
     */
    private void onOpenInfobase(StartupMarker startupMarker) {
        String mainInfobaseCode = startupMarker.getMainInfobaseCode();
        InfobaseMarker infobaseMarker = fetchInfobaseMarker(mainInfobaseCode);

        if (infobaseMarker != null) {
            Bundle args = new Bundle();
            args.putParcelable("infobaseMarker", infobaseMarker);
            onOpenInfobase(null, infobaseMarker.getInfobaseCode(), args);
        } else {
            onClickInfobase(null);
        }
    }

    private void onOpenInfobase(String infobaseCode, Bundle args) {
        onOpenInfobase(null, infobaseCode, args);
    }

    private void onOpenInfobase(String tag, String infobaseCode) {
        onOpenInfobase(tag, infobaseCode, new Bundle());
    }

    /**
     * Replaces the pane named by tag, or the top pane when tag is null or is not the bottom tag.
     * The new fragment always gets a freshly drawn tag, so with tag1 on top and tag2 below,
     * opening into tag2 puts tag3 in the bottom container while the top code stays in the saved
     * marker. When an old fragment exists, its state replaces the caller's args entirely.
     */
    private void onOpenInfobase(String tag, String infobaseCode, Bundle args) {
        InfobaseFragment newFragment = newInfobaseFragment(infobaseCode);
        if (newFragment == null) return;

        FragmentManager fm = getSupportFragmentManager();
        Fragment oldFragment = fm.findFragmentByTag(tag);

        // reuse the replaced fragment's state if there is one
        if (oldFragment instanceof InfobaseFragment) {
            args = ((InfobaseFragment) oldFragment).getState();
        }

        String topInfobaseCode = null;
        String botInfobaseCode = null;

        // The current codes of both panes are read first so the saved marker can record the
        // untouched pane next to the new one.
        if (botFragmentTag != null) {
            InfobaseFragment botInfobaseFragment = (InfobaseFragment) fm.findFragmentByTag(botFragmentTag);
            if (botInfobaseFragment != null) {
                botInfobaseCode = botInfobaseFragment.getInfobaseCode();
            }
        }

        InfobaseFragment topInfobaseFragment = (InfobaseFragment) fm.findFragmentByTag(topFragmentTag);
        if (topInfobaseFragment != null) {
            topInfobaseCode = topInfobaseFragment.getInfobaseCode();
        }

        String fragmentTag = newFragmentTag();
        int viewId;

        if (tag != null && tag.equals(botFragmentTag)) {
            viewId = R.id.botFragment;
            botFragmentTag = fragmentTag;
            botInfobaseCode = infobaseCode;
        } else {
            viewId = R.id.topFragment;
            topFragmentTag = fragmentTag;
            topInfobaseCode = infobaseCode;
        }

        saveStartupMarker(topInfobaseCode, botInfobaseCode);

        // These keys are written after the old state has been adopted, so the new tag and code
        // override whatever that state held.
        args.putString("fragmentTag", fragmentTag);
        args.putString("infobaseCode", infobaseCode);
        newFragment.setArguments(args);

        FragmentTransaction transaction = fm.beginTransaction();
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }
        transaction.add(viewId, newFragment, fragmentTag);
        // The commit runs asynchronously, so the new fragment is not yet findable when the active
        // tag is set just below.
        transaction.commit();

        setActiveTag(fragmentTag);
        updateAllToolbarButtonStates();
    }

    /**
     * Records the tag for the container, stamps it into the fragment's existing arguments (which
     * must be non-null) and queues the add on the caller's transaction; the caller commits it.
     */
    private void addInfobaseFragment(int viewId, InfobaseFragment fragment, String tag, FragmentTransaction transaction) {
        if (viewId == R.id.botFragment) {
            botFragmentTag = tag;
        } else {
            topFragmentTag = tag;
        }

        Bundle args = fragment.getArguments();
        args.putString("fragmentTag", tag);
        fragment.setArguments(args);

        transaction.add(viewId, fragment, tag);
        setActiveTag(tag);
        updateAllToolbarButtonStates();
    }

    @Override
    public void onCloseInfobase(String tag) {
        // Closing only acts when both panes exist, so a single pane is never closed here.
        if (tag == null) return;

        FragmentManager fm = getSupportFragmentManager();
        InfobaseFragment topFragment = findFragmentByTag(topFragmentTag);
        InfobaseFragment botFragment = findFragmentByTag(botFragmentTag);
        if (topFragment == null || botFragment == null) return;

        // tag to keep
        String otherTag;
        // fragment to keep
        InfobaseFragment otherFragment;

        if (tag.equals(botFragmentTag)) {
            otherTag = topFragmentTag;
            otherFragment = topFragment;
        } else {
            otherTag = botFragmentTag;
            otherFragment = botFragment;
        }

        // The kept pane is rebuilt from its own state in the top container under its old tag, even
        // when it was the bottom pane.
        Bundle args = otherFragment.getState();
        // recreate the kept infobase as a single view
        InfobaseFragment newFragment = newInfobaseFragment(otherFragment.getInfobaseCode());

        args.putBoolean("splitMode", false);
        args.putBoolean("hideHomeButton", false);
        newFragment.setArguments(args);

        // reset states
        setActiveTag(null);
        topFragmentTag = null;
        botFragmentTag = null;
        splitMode = false;

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(topFragment);
        transaction.remove(botFragment);
        addInfobaseFragment(R.id.topFragment, newFragment, otherTag, transaction);
        transaction.commit();

        // The marker now records the kept infobase alone, so the next launch opens it as a single
        // view.
        saveStartupMarker(otherFragment.getInfobaseCode(), null);
        updateAllToolbarButtonStates();
        updateLayout();
    }

    /**
     * Returns null for an unknown code, and every caller stops there; Bible infobases get a
     * BibleFragment and everything else a MessageFragment.
     */
    protected InfobaseFragment newInfobaseFragment(String infobaseCode) {
        InfobaseManager manager = InfobaseManager.getInstance(this);
        InfobaseVo vo = manager.getInfobaseVo(infobaseCode);
        if (vo == null) return null;

        if (vo instanceof BibleInfobaseVo) {
            return new BibleFragment();
        }

        return new MessageFragment();
    }

    /**
     * A single flag controls both enabled state and visibility; GONE also frees the view's space.
     */
    protected void updateToolbarButtonState(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setEnabled(visible);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateAllToolbarButtonStates() {
        // The toolbar is always hidden here, whatever the pane state.
        updateToolbarButtonState(R.id.toolbar, false);
    }

    /**
     * A failed save is only logged, so the on-screen panes still change even when the marker is
     * not stored.
     */
    private void saveStartupMarker(String topInfobaseCode, String botInfobaseCode) {
        try {
            StartupMarker marker = new StartupMarker(topInfobaseCode, botInfobaseCode);
            new StartupMarkerProvider(this).save(marker);
        } catch (SQLException e) {
            Log.e("InfobaseActivity", e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch reads its extras only for RESULT_OK, where data is expected to be present.
        switch (requestCode) {
            case ACTIVITY_RESULT_SPLIT_VIEW:
                if (resultCode == RESULT_OK) {
                    String tag = data.getStringExtra("fragmentTag");
                    String infobaseCode = data.getStringExtra("infobaseCode");
                    onStartSplitView(tag, infobaseCode);
                }
                break;

            case ACTIVITY_RESULT_OPEN_INFOBASE:
                if (resultCode == RESULT_OK) {
                    String tag = data.getStringExtra("fragmentTag");
                    String infobaseCode = data.getStringExtra("infobaseCode");
                    onOpenInfobase(tag, infobaseCode);
                } else if (getActiveTag() == null) {
                    // we need something to show
                    finish();
                }
                break;

            case ACTIVITY_RESULT_BIBLE_NAV:
            case ACTIVITY_RESULT_SEARCH:
            case ACTIVITY_RESULT_BOOKMARK:
                // The returning activity names the pane that launched it through fragmentTag; a
                // missing pane ends the handler without drilling in.
                if (resultCode == RESULT_OK) {
                    String tag = data.getStringExtra("fragmentTag");
                    InfobaseFragment fragment = findFragmentByTag(tag);
                    if (fragment == null) return;

                    setActiveTag(tag);

                    fragment.drillInto(data.getExtras());
                }
                break;
        }
    }

    /**
     * A fragment under the tag that is not an InfobaseFragment is treated as absent rather than
     * failing the cast.
     */
    private InfobaseFragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        try {
            return (InfobaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public void showSplitViewDialog(String tag) {
        Intent intent = new Intent(this, OpenInfobaseActivity.class);
        intent.putExtra("fragmentTag", tag);
        startActivityForResult(intent, ACTIVITY_RESULT_SPLIT_VIEW);
    }

    /**
     * The new pane starts from the top pane's state, or from empty args when there is no top pane.
     */
    public void onStartSplitView(String tag, String infobaseCode) {
        Bundle args = new Bundle();
        InfobaseFragment topFragment = findFragmentByTag(topFragmentTag);
        if (topFragment != null) {
            args = topFragment.getState();
        }
        onStartSplitView(tag, infobaseCode, args);
    }

    /**
     * With no opposite pane, the current one switches to split mode and a new bottom tag is drawn;
     * otherwise the opposite pane is replaced in place and keeps its tag. For example, tag1 alone
     * on top splits into tag1 and tag2, and splitting again from tag1 replaces tag2's fragment
     * while the tag stays tag2.
     */
    private void onStartSplitView(String tag, String infobaseCode, Bundle args) {
        InfobaseFragment fragment = findFragmentByTag(tag);
        if (fragment == null) return;

        InfobaseFragment newFragment = newInfobaseFragment(infobaseCode);
        if (newFragment == null) return;
        String otherTag = getOppositeTag(tag);

        final boolean replace;
        int viewId;
        if (otherTag == null) {
            fragment.enableSplitMode();
            replace = false;
            viewId = R.id.botFragment;
            otherTag = newFragmentTag();
            botFragmentTag = otherTag;
        } else {
            replace = true;
            viewId = otherTag.equals(botFragmentTag) ? R.id.botFragment : R.id.topFragment;
        }

        args.putString("fragmentTag", otherTag);
        args.putString("infobaseCode", infobaseCode);
        args.putBoolean("splitMode", true);
        args.putBoolean("hideHomeButton", true);

        newFragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        if (replace) {
            manager.beginTransaction().replace(viewId, newFragment, otherTag).commit();
        } else {
            manager.beginTransaction().add(viewId, newFragment, otherTag).commit();
        }

        setActiveTag(otherTag);

        // When the new pane lands in the top container, the source pane is the bottom one, so the
        // codes are swapped accordingly for the marker.
        String topInfobaseCode = viewId == R.id.topFragment ? infobaseCode : fragment.getInfobaseCode();
        String botInfobaseCode = viewId == R.id.topFragment ? fragment.getInfobaseCode() : infobaseCode;
        saveStartupMarker(topInfobaseCode, botInfobaseCode);

        splitMode = true;
        updateLayout();
    }

    /**
     * A weight of 0 collapses the bottom container while the top one fills the root; the divider
     * follows the same flag. The bottom container and root views must exist in the layout.
     */
    private void updateLayout() {
        View divider = findViewById(R.id.infobaseDivider);
        if (divider != null) {
            divider.setVisibility(splitMode ? View.VISIBLE : View.GONE);
        }

        FrameLayout botFragment = (FrameLayout) findViewById(R.id.botFragment);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) botFragment.getLayoutParams();
        params.weight = splitMode ? 1f : 0f;
        botFragment.setLayoutParams(params);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        root.requestLayout();
    }

    @Override
    public void onClickSearch(String tag) {
        setActiveTag(tag);
        search();
    }

    public void search() {
        InfobaseFragment fragment = getActiveFragment();
        if (fragment == null) return;

        Intent intent = fragment.getSearchIntent();
        if (intent == null) return;

        // CLEAR_TOP removes any activities stacked above an existing search instance rather than
        // piling up a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, ACTIVITY_RESULT_SEARCH);
    }

    protected InfobaseFragment getActiveFragment() {
        return findFragmentByTag(getActiveTag());
    }

    protected String getActiveTag() {
        return activeFragmentTag;
    }

    protected void setActiveTag(String tag) {
        activeFragmentTag = tag;
    }

    /**
     * Any tag other than the top tag is taken for the bottom pane, so it returns the top tag; tag
     * must be non-null.
     */
    private String getOppositeTag(String tag) {
        return tag.equals(topFragmentTag) ? botFragmentTag : topFragmentTag;
    }

    private InfobaseFragment getOppositeFragment(String tag) {
        String otherTag = getOppositeTag(tag);
        return otherTag == null ? null : findFragmentByTag(otherTag);
    }

    /**
     * The counter is static and the method synchronized, so every instance in the process draws
     * from one sequence, and the saved state carries it over to a new process. A recreated
     * activity therefore never reissues a tag that a restored fragment still holds. Locale.US
     * keeps the digits ASCII; the third call yields "tag3".
     */
    private synchronized String newFragmentTag() {
        return String.format(Locale.US, "tag%d", ++fragmentCounter);
    }
}
