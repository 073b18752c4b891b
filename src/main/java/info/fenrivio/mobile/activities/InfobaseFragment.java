/*
 * Base fragment for showing one infobase in a WebView, with a header, a toolbar and a popup menu.
 * onCreate reads its settings either from saved state or, on first creation, from the fragment
 * arguments. onCreateView builds the view, sets up the WebView and wires every header, toolbar and
 * menu control. Most of those controls only forward to the host activity through InfobaseListener,
 * passing this fragment's tag. Subclasses supply the abstract navigation and intent hooks, and the
 * allow* flags decide which buttons and menu items are shown. Split mode swaps the full toolbar
 * for a single menu button that opens the popup.
 */
package info.fenrivio.mobile.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.dialogs.TextActionsDialog;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.UiHelper;
import info.fenrivio.mobile.valueobject.InfobaseVo;

/**
 * Meant to serve as a minimal base for fragments that display a single infobase.
 */
public abstract class InfobaseFragment extends Fragment implements TextActionsDialog.TextActionsDialogListener {

    /**
     * Contract the host activity must implement, which onAttach enforces; each method receives the
     * fragment tag so the host can tell which fragment raised the event.
     */
    public interface InfobaseListener {
        public void onClickInfobase(String fragmentTag);
        public void onClickBookmarks(String fragmentTag);
        public void onClickReference(String fragmentTag);
        public void onClickMessageIntro(String fragmentTag);
        public void onClickSplitView(String fragmentTag);
        public void onClickSearch(String fragmentTag);
        public void onClickSettings(String fragmentTag);
        public void onClickXref(String fragmentTag, long[] references);
        public void onCloseInfobase(String fragmentTag);
        public void onScrollTo(String fragmentTag, Bundle scrollArgs);
        public void onMove(String fragmentTag, Bundle moveArgs);
        public void onFragmentViewCreated(String fragmentTag);
    };

    private View mView;
    private TextView mTitleView;
    private TextView mInfobaseView;
    private ImageButton mMenuButton;
    private InfobaseListener mCallback;

    /**
     * Views and WebView are held only after onCreateView; methods that touch them must not run
     * earlier.
     */
    private View webViewContainer;
    private WebView webView;
    private String searchText;

    private boolean splitMode;
    private boolean hideHomeButton;

    private String fragmentTag;
    private String infobaseCode;
    private boolean rightToLeft;
    /**
     * True only when the fragment was rebuilt from saved state; cleared through
     * clearBypassMoveNotification and never saved itself.
     */
    private boolean bypassMoveNotification;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments, so values changed at runtime (search text,
        // split mode) survive recreation.
        if (savedInstanceState != null) {

            splitMode = savedInstanceState.getBoolean("splitMode", false);
            hideHomeButton = savedInstanceState.getBoolean("hideHomeButton", false);
            fragmentTag = savedInstanceState.getString("fragmentTag");
            infobaseCode = savedInstanceState.getString("infobaseCode");
            searchText = savedInstanceState.getString("searchText");
            rightToLeft = savedInstanceState.getBoolean("rightToLeft", false);
            // Marks a restored instance; it is the only path that sets this flag to true.
            bypassMoveNotification = true;
        }
        else {

            // On first creation getArguments() must be non-null, or these calls throw; the keys
            // match those written by onSaveInstanceState and getState.
            splitMode = getArguments().getBoolean("splitMode",false);
            hideHomeButton = getArguments().getBoolean("hideHomeButton",false);
            fragmentTag = getArguments().getString("fragmentTag");
            infobaseCode = getArguments().getString("infobaseCode");
            searchText = getArguments().getString("searchText");
            // Text direction is looked up once from InfobaseManager by infobase code; after that
            // it is carried through saved state and never recomputed.
            rightToLeft = InfobaseManager.getInstance(getActivity()).textRightToLeft(infobaseCode);
            bypassMoveNotification = false;
        }
    }

    @Override
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_infobase, container, false);

        mTitleView = (TextView)mView.findViewById(R.id.titleView);
        mInfobaseView = (TextView)mView.findViewById(R.id.infobaseView);
        // Shows getInfobaseTitle, which by default returns the infobase code unless a subclass
        // overrides it.
        mInfobaseView.setText(getInfobaseTitle());
        mMenuButton = (ImageButton)mView.findViewById(R.id.tb_action_menu);

        webViewContainer = mView.findViewById(R.id.webViewContainer);
        // Container and WebView are painted the same background color from UiHelper, and the font
        // size also comes from UiHelper preferences.
        webViewContainer.setBackgroundColor(UiHelper.webViewBackgroundColor(getActivity().getBaseContext()));

        webView = (WebView)mView.findViewById(R.id.webView);
        webView.setBackgroundColor(UiHelper.webViewBackgroundColor(getActivity().getBaseContext()));
        webView.getSettings().setDefaultFontSize(UiHelper.getFontSize(getActivity().getBaseContext()));
        // Pages are loaded without the HTTP cache, with JavaScript and DOM storage enabled for the
        // page scripts.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Page console output goes to the debug log under tag "MHM" with its source and line;
        // returning true marks each message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                Log.d("MHM", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );

                return true;
            }
        });

        // Listeners are wired first, then visibility is applied; updateAllToolbarButtonStates
        // looks views up in mView, so mView must already be set here.
        initHeader();
        initToolbar();
        updateAllToolbarButtonStates();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The busy state starts on, and the host is notified only afterwards; mCallback was set
        // earlier in onAttach. Turning the indicator off is left to subclasses.
        showBusy(true);
        mCallback.onFragmentViewCreated(fragmentTag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Writes the same keys onCreate restores.
        super.onSaveInstanceState(outState);

        outState.putBoolean("splitMode", splitMode);
        outState.putBoolean("hideHomeButton", hideHomeButton);
        outState.putString("fragmentTag", fragmentTag);
        outState.putString("infobaseCode", infobaseCode);
        outState.putString("searchText", searchText);
        outState.putBoolean("rightToLeft", rightToLeft);
    }

    /**
     * Returns the view created in onCreateView and stored in mView, so this is null before that.
     */
    @Override
    public View getView() {
        return mView;
    }

    /**
     * Looked up fresh on each call through InfobaseManager, using the current infobase code.
     */
    protected InfobaseVo getInfobaseVo() {
        return InfobaseManager.getInstance(getActivity()).getInfobaseVo(getInfobaseCode());
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view or if
     * getLocationOnScreen throws. For example, a 50x30 view at screen (100, 200) gives left 100,
     * top 200, right 150, bottom 230.
     */
    public static Rect locateView(View v) {

        int[] screenXY = new int[2];

        if (v == null) return null;

        try {
            v.getLocationOnScreen(screenXY);
        } catch (NullPointerException e) {
            return null;
        }

        Rect location = new Rect();

        location.left = screenXY[0];
        location.top = screenXY[1];
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();

        return location;
    }

    private void initHeader() {

        mView.findViewById(R.id.titleView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onClickReference(getFragmentTag());
            }
        });

        mView.findViewById(R.id.infobaseView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onClickInfobase(getFragmentTag());
            }
        });

        // The menu button is visible only in split mode (see updateAllToolbarButtonStates); each
        // tap inflates a new popup.
        mView.findViewById(R.id.tb_action_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Rect location = locateView(mMenuButton);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View popupView = inflater.inflate(R.layout.popup_split_view_menu, null);

                // Focusable together with outside-touchable lets a touch outside the popup dismiss
                // it.
                final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                                         LayoutParams.WRAP_CONTENT, true);
                popup.setOutsideTouchable(true);
                popup.setAnimationStyle(android.R.style.Animation_Activity);

                // Places the popup's top-left corner at the menu button's left edge, just below
                // its bottom, in screen coordinates.
                popup.showAtLocation(popupView, Gravity.TOP | Gravity.START, location.left, location.bottom);

                popupView.findViewById(R.id.menu_action_search).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mCallback.onClickSearch(getFragmentTag());
                        popup.dismiss();
                    }
                });

                View itemView;

                itemView = popupView.findViewById(R.id.menu_action_actions);

                // Each optional item uses the same allow* flag as its toolbar twin; a disallowed
                // item gets no listener and is removed with GONE.
                if (allowActionsAction()) itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Here the popup is dismissed before the dialog opens, while search,
                        // bookmarks and close call the host first and dismiss afterwards.
                        popup.dismiss();
                        openActionsDialog();
                    }
                });

                else itemView.setVisibility(View.GONE);

                itemView = popupView.findViewById(R.id.menu_action_message_intro);

                if (allowMessageIntroAction()) itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        popup.dismiss();
                        mCallback.onClickMessageIntro(getFragmentTag());
                    }
                });

                else itemView.setVisibility(View.GONE);

                itemView = popupView.findViewById(R.id.menu_action_bookmark);

                if (allowBookmarkAction()) itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mCallback.onClickBookmarks(getFragmentTag());
                        popup.dismiss();
                    }
                });

                else itemView.setVisibility(View.GONE);

                popupView.findViewById(R.id.menu_action_close).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mCallback.onCloseInfobase(getFragmentTag());
                        popup.dismiss();
                    }
                });
            }
        });
    }

    /**
     * The toolbar repeats the popup's actions for non-split mode; only the actions button is
     * handled locally, through the subclass's openActionsDialog.
     */
    private void initToolbar() {

        mView.findViewById(R.id.tb_action_message_intro).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onClickMessageIntro(getFragmentTag());
            }
        });

        mView.findViewById(R.id.tb_action_bookmark).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onClickBookmarks(getFragmentTag());
            }
        });

        mView.findViewById(R.id.tb_action_actions).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openActionsDialog();
            }
        });

        mView.findViewById(R.id.tb_action_split).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onClickSplitView(getFragmentTag());
            }
        });

        mView.findViewById(R.id.tb_action_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onClickSettings(getFragmentTag());
            }
        });

        mView.findViewById(R.id.tb_action_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCallback.onClickSearch(getFragmentTag());
            }
        });
    }

    /**
     * Forwards the tag it is given rather than this fragment's own tag, unlike onScrollTo and
     * onMove.
     */
    protected void onClickXref(String fragmentTag, long[] targets) {

        mCallback.onClickXref(fragmentTag, targets);
    }

    protected void onScrollTo(Bundle args) {

        mCallback.onScrollTo(fragmentTag, args);
    }

    protected void onMove(Bundle args) {

        mCallback.onMove(fragmentTag, args);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {

            // A host that does not implement InfobaseListener fails here with a message naming the
            // activity, instead of failing later at the first callback.
            mCallback = (InfobaseListener) activity;
        }

        catch (ClassCastException e) {

            throw new ClassCastException(activity.toString()
                    + " must implement InfobaseListener");
        }
    }

    /**
     * Builds a new Bundle with the same keys onCreate reads from arguments and saved state;
     * bypassMoveNotification is left out.
     */
    protected Bundle getState() {

        Bundle bundle = new Bundle();

        bundle.putBoolean("splitMode", splitMode);
        bundle.putBoolean("hideHomeButton", hideHomeButton);
        bundle.putString("fragmentTag", fragmentTag);

        bundle.putString("infobaseCode", infobaseCode);
        bundle.putString("searchText", searchText);
        bundle.putBoolean("rightToLeft", rightToLeft);

        return bundle;
    }

    /**
     * No-op by default.
     */
    protected void showBusy(boolean busy) {

        // Override this method to provide a busy indicator for 
        // long running operations such as initial loading of 
        // an infobase display.
    }

    public boolean isSplitMode() {

        return splitMode;
    }

    /**
     * Visibility is refreshed at once, so mView must exist; calling this before onCreateView
     * throws in updateToolbarButtonState.
     */
    public void clearSplitMode() {

        splitMode = false;
        updateAllToolbarButtonStates();
    }

    public void enableSplitMode() {

        splitMode = true;
        updateAllToolbarButtonStates();
    }

    protected void updateAllToolbarButtonStates() {

        // The full toolbar shows only outside split mode, and the menu button and close item only
        // inside it, so exactly one of the two control sets is visible.
        updateToolbarButtonState(R.id.toolbar, !isSplitMode());

        updateToolbarButtonState(R.id.tb_action_message_intro, allowMessageIntroAction());
        updateToolbarButtonState(R.id.tb_action_split, allowSplitViewAction());
        updateToolbarButtonState(R.id.tb_action_bookmark, allowBookmarkAction());
        updateToolbarButtonState(R.id.tb_action_actions, allowActionsAction());
        updateToolbarButtonState(R.id.tb_action_menu, isSplitMode());

        // Menu ids missing from mView return null and are skipped by the null check in
        // updateToolbarButtonState.
        updateToolbarButtonState(R.id.menu_action_message_intro, allowMessageIntroAction());
        updateToolbarButtonState(R.id.menu_action_bookmark, allowBookmarkAction());
        updateToolbarButtonState(R.id.menu_action_actions, allowActionsAction());
        updateToolbarButtonState(R.id.menu_action_close, isSplitMode());
    }

    protected void updateToolbarButtonState(int id, boolean enabled) {

        View view = mView.findViewById(id);

        if (view != null) {

            view.setEnabled(enabled);
            // A disabled control is also removed from layout with GONE rather than just greyed
            // out.
            view.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isBypassMoveNotification() {

        return bypassMoveNotification;
    }

    public void clearBypassMoveNotification() {

        bypassMoveNotification = false;
    }

    public WebView getWebView() {

        return webView;
    }

    public String getFragmentTag() {

        return fragmentTag;
    }

    public boolean isRightToLeft() {

        return rightToLeft;
    }

    public String getInfobaseCode() {

        return infobaseCode;
    }

    /**
     * The default title is the raw infobase code.
     */
    public String getInfobaseTitle() {

        return infobaseCode;
    }

    public String getSearchText() {

        return searchText;
    }

    public void setSearchText(String searchText) {

        this.searchText = searchText;
    }

    protected void setTitleText(String title) {

        mTitleView.setText(title);
    }

    protected boolean allowSplitViewAction() {

        return true;
    }

    protected boolean allowBookmarkAction() {

        return true;
    }

    protected boolean allowActionsAction() {

        return true;
    }

    /**
     * Off by default, so the message-intro button and menu item stay hidden unless a subclass
     * returns true.
     */
    protected boolean allowMessageIntroAction() {

        return false;
    }

    protected abstract String referenceTitle(long ref);

    protected abstract Intent getCrossReferenceIntent();

    protected boolean showCrossReferenceLinks() {

        return true;
    }

    /**
     * Navigation hooks receive Bundles whose keys are defined by each subclass.
     */
    protected abstract void syncWith(Bundle args);

    protected abstract void scrollTo(Bundle args);

    protected abstract void navigateTo(Bundle args);

    protected abstract void drillInto(Bundle args);

    protected abstract void gotoBookmark(Bundle args);

    protected abstract Intent getTableOfContentsIntent();

    protected abstract Intent getSearchIntent();

    protected abstract Intent getBookmarksIntent();

    public abstract void openActionsDialog();

}
