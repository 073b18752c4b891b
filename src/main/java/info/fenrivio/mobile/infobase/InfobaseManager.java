/*
 * Keeps one shared manager that opens Bible and message infobases by code and caches each opened
 * instance after running its init once. Lookups go through the message DAO first and then the
 * Bible DAO. Downloads and deletes go through the matching DAO and evict the cached instance, so
 * the next open builds and initialises a fresh one. Server refresh stores the language list and
 * then the available-infobase list. The inner adapter groups the available infobases by language,
 * puts a recently used group first, and marks each one NEW, UPDATED or CURRENT against the
 * installed copies.
 */
package info.fenrivio.mobile.infobase;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rentarel.searchengine.JnStopWordSets;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.adapters.ExpandableListAdapter;
import info.fenrivio.mobile.database.AvailableInfobaseDao;
import info.fenrivio.mobile.database.BibleInfobaseDao;
import info.fenrivio.mobile.database.LanguageDao;
import info.fenrivio.mobile.database.MessageInfobaseDao;
import info.fenrivio.mobile.exceptions.JnInformationNotFoundException;
import info.fenrivio.mobile.exceptions.JnInvalidArgumentException;
import info.fenrivio.mobile.exceptions.JnNullArgumentException;
import info.fenrivio.mobile.util.HubResources;
import info.fenrivio.mobile.util.InfobaseAvailabilityStatus;
import info.fenrivio.mobile.util.InternetHelper;
import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;
import info.fenrivio.mobile.valueobject.BibleInfobaseVo;
import info.fenrivio.mobile.valueobject.InfobaseVo;
import info.fenrivio.mobile.valueobject.LanguageVo;
import info.fenrivio.mobile.valueobject.MessageInfobaseVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * <p>
 * Manages resources associated with the management of the active message infobase
 *
 */
public class InfobaseManager {

  /**
   * Cap on the recently used group; sortRecentlyOpened stops once this many opened infobases have
   * matched an available entry.
   */
  private static final int MAX_RECENTLY_OPENED_IN_LIST = 5;

  /**
   * Created lazily by getInstance; later calls return this same instance whatever context they
   * pass.
   */
  private static InfobaseManager sInstance;

  /**
   * Application context, because both the constructor and getInstance call getApplicationContext;
   * every DAO built here and in the adapter's reload uses it.
   */
  private Context context;

  // infobase map.
  private Map<String, MessageInfobase> messageInfobaseMap = new HashMap<String, MessageInfobase>();
  /**
   * Both caches are keyed by infobase code. Entries are added only after init has run, and are
   * removed by addDownloadedInfobase and deleteInfobase.
   */
  private Map<String, BibleInfobase> bibleInfobaseMap = new HashMap<String, BibleInfobase>();

  public InfobaseManager(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * The first caller's context fixes the manager's context; the argument is ignored once the
   * instance exists.
   */
  public static InfobaseManager getInstance(Context context) {

    if (sInstance == null) {
      sInstance = new InfobaseManager(context.getApplicationContext());
    }
    return sInstance;
  }


  /**
   * Returns true only when an available-infobase record exists for the code and its language is
   * flagged right-to-left. A SQLException is logged and reported as false.
   */
  public boolean textRightToLeft(String infobaseCode) {
    AvailableInfobaseDao availableDao = new AvailableInfobaseDao(context);
    LanguageDao languageDao = new LanguageDao(context);

    try {
      AvailableInfobaseVo infobaseVo = availableDao.findByCode(infobaseCode);

      return infobaseVo != null && languageDao.isRightToLeft(infobaseVo.getLanguageCode());

    } catch (SQLException e) {
      Log.e("InfobaseManager", e.getMessage());
      return false;
    }

  }

  /**
   * Fetches and stores languages first, then available infobases, each parsed from JSON and handed
   * to its DAO's backgroundUpdate. An IOException from either fetch propagates; if the second
   * fetch fails, the language update has already been handed off.
   */
  public void refreshAvailableInfobases() throws IOException {

    // region get the languages
    // from the server, parse and store the info

    String jsonString = InternetHelper.getInstance().getLanguageInfo(context);

    List<LanguageVo> languageList = InternetHelper.getInstance().parseLanguageList(jsonString);
    LanguageDao languageDao = new LanguageDao(context);

    languageDao.backgroundUpdate(languageList);
    // endregion

    // region get the available infobases
    // from the server, parse and store the info

    jsonString = InternetHelper.getInstance().getAvailableInfobaseInfo(context);
    List<AvailableInfobaseVo> infobaseList = InternetHelper.getInstance().parseInfobaseList(jsonString);
    AvailableInfobaseDao availableInfobaseDao = new AvailableInfobaseDao(context);

    availableInfobaseDao.backgroundUpdate(infobaseList);
    // endregion

  }

  /**
   * Does nothing when the available table already has any row. Otherwise it copies each installed
   * Bible infobase, then each installed message infobase, into it.
   */
  public void createAvailableInfobasesFromExisting() {

    AvailableInfobaseDao availableInfobaseDao = new AvailableInfobaseDao(context);
    List<AvailableInfobaseVo> list = availableInfobaseDao.getList();
    if (list.size() > 0) {
      return;
    }

    BibleInfobaseDao bibleInfobaseDao = new BibleInfobaseDao(context);
    List<InfobaseVo> listBible = bibleInfobaseDao.getList();

    for (InfobaseVo item : listBible) {
      availableInfobaseDao.createFromExisting(item);
    }

    MessageInfobaseDao messageInfobaseDao = new MessageInfobaseDao(context);
    List<? extends InfobaseVo> listMessage = messageInfobaseDao.getList();
    for (InfobaseVo item : listMessage) {
      availableInfobaseDao.createFromExisting(item);
    }

  }

  /**
   * Message infobases are tried first, so a code known to both DAOs opens as a message infobase.
   * Returns null when neither DAO opens the code.
   */
  public Infobase openInfobase(String infobaseCode) throws SQLException {

    Infobase infobase = getMessageInfobase(infobaseCode);
    if (infobase != null) {
      return infobase;
    }

    return getBibleInfobase(infobaseCode);
  }

  /**
   * Any type other than the Bible type is stored as a message infobase. Evicting the cached
   * instance makes the next get rebuild it from the newly stored data.
   */
  public void addDownloadedInfobase(AvailableInfobaseVo availableInfobaseVo) {

    if (availableInfobaseVo.getType().equals(BibleInfobaseVo.INFOBASE_TYPE)) {
      new BibleInfobaseDao(context).store(availableInfobaseVo);
      bibleInfobaseMap.remove(availableInfobaseVo.getCode());
    } else {
      new MessageInfobaseDao(context).store(availableInfobaseVo);
      messageInfobaseMap.remove(availableInfobaseVo.getCode());
    }
  }

  /**
   * Uses the same type split as addDownloadedInfobase and also evicts the cached instance, so a
   * later open of the code finds nothing in the DAO and returns null.
   */
  public void deleteInfobase(InfobaseVo infobaseVo) {

    if (infobaseVo.getType().equals(BibleInfobaseVo.INFOBASE_TYPE)) {
      new BibleInfobaseDao(context).delete(infobaseVo.getCode());
      bibleInfobaseMap.remove(infobaseVo.getCode());
    } else {
      new MessageInfobaseDao(context).delete(infobaseVo.getCode());
      messageInfobaseMap.remove(infobaseVo.getCode());
    }

  }

  /**
   * The DAO open is checked before the cache, so a code the DAO no longer opens returns null even
   * if an instance is still cached. On a cache miss, a new instance is initialised before it is
   * cached.
   */
  @SuppressWarnings("rawtypes")
  public MessageInfobase getMessageInfobase(final String infobaseCode) throws SQLException {

    MessageInfobaseDao messageInfobaseDao = new MessageInfobaseDao(context);

    MessageInfobaseVo messageInfobaseVo = messageInfobaseDao.open(infobaseCode);
    if (messageInfobaseVo == null) {
      return null;
    }

    MessageInfobase messageInfobase = messageInfobaseMap.get(infobaseCode);
    if (messageInfobase != null) {
      return messageInfobase;
    }

    messageInfobase = new MessageInfobase(messageInfobaseVo);
    messageInfobase.init(context);
    messageInfobaseMap.put(infobaseCode, messageInfobase);

    return messageInfobase;
  }

  /**
   * Same order as getMessageInfobase. BibleInfobase.init catches and logs its own loading errors,
   * so the instance is cached even when loading fails, and it stays cached until a download or
   * delete evicts it.
   */
  public BibleInfobase getBibleInfobase(final String infobaseCode) throws SQLException {

    BibleInfobaseVo bibleInfobaseVo = new BibleInfobaseDao(context).open(infobaseCode);
    if (bibleInfobaseVo == null) {
      return null;
    }

    BibleInfobase bibleInfobase = bibleInfobaseMap.get(infobaseCode);
    if (bibleInfobase != null) {
      return bibleInfobase;
    }

    bibleInfobase = new BibleInfobase(bibleInfobaseVo);
    bibleInfobase.init(context);
    bibleInfobaseMap.put(infobaseCode, bibleInfobase);

    return bibleInfobase;
  }

  /**
   * Searches the message DAO first and returns a message record when both hold the code. Returns
   * null when neither finds it.
   */
  public InfobaseVo getInfobaseVo(final String infobaseCode) throws SQLException {

    InfobaseVo infobaseVo = getMessageInfobaseVo(infobaseCode);
    if (infobaseVo != null) return infobaseVo;

    return getBibleInfobaseVo(infobaseCode);
  }

  public MessageInfobaseVo getMessageInfobaseVo(final String infobaseCode) throws SQLException {
    return new MessageInfobaseDao(context).findByCode(infobaseCode);
  }

  public BibleInfobaseVo getBibleInfobaseVo(final String infobaseCode) throws SQLException {
    return new BibleInfobaseDao(context).findByCode(infobaseCode);
  }

  /**
   * Throws JnInformationNotFoundException carrying the code when neither DAO has a record. A
   * SQLException from the lookup is unchecked and propagates as is.
   */
  public String getLanguageCode(final String infobaseCode)
      throws JnInformationNotFoundException, JnInvalidArgumentException, JnNullArgumentException {

    InfobaseVo infobaseVo = getInfobaseVo(infobaseCode);
    if (infobaseVo == null) throw new JnInformationNotFoundException(infobaseCode);
    return infobaseVo.getLanguageCode();
  }



  /**
   * Return the analyzer used for all languages; the language code is not used.
   * 
   * @param languageCode
   */
  public static Analyzer getAnalyzer(final String languageCode) {
    // A new analyzer is built on every call, with the Lucene 4.7 version constant and the
    // stop-word set passed explicitly.
    return new StandardAnalyzer(Version.LUCENE_47, JnStopWordSets.NO_STOP_WORDS_SET);
  }


  /**
   * Receives the row's value object when its download button is clicked. Passing a null listener
   * turns the adapter into a read-only list of installed infobases.
   */
  public interface InfobaseListAdapterListener {
    void onClickDownloadButton(AvailableInfobaseVo availableInfobaseVo);
  }

  public InfobaseListAdapter newInfobaseListAdapter(Context context, InfobaseListAdapterListener listener) {
    return new InfobaseListAdapter(context, listener);
  }

  /**
   * Lists the available infobases grouped by language, with the recently used ones first.
   */
  public class InfobaseListAdapter extends ExpandableListAdapter<AvailableInfobaseVo> {

    /**
     * Sets the order of the language groups, since loadInfobases walks this list. It is re-read on
     * every reloadInfobases.
     */
    private List<LanguageVo> languageList;
    /**
     * True once any item has been added to the recently used group. Reset only by reloadInfobases
     * before it rebuilds.
     */
    private boolean containsRecentlyUsed;
    InfobaseListAdapterListener listener;


    /**
     * Languages must be loaded before infobases because loadInfobases iterates languageList.
     */
    public InfobaseListAdapter(Context context, InfobaseListAdapterListener listener) {

      super(context);
      this.listener = listener;

      loadLanguages(context);
      loadInfobases();

    }

    private void loadLanguages(Context context) {
      // load language names
      LanguageDao languageDao = new LanguageDao(context);
      languageList = languageDao.getList();
    }


    public boolean containsRecentlyUsed() {
      return containsRecentlyUsed;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View view, final ViewGroup parent) {

      // The click listener is rebound on every call, so a recycled row always reports its current
      // item rather than the one it was first built for.
      final AvailableInfobaseVo availableInfobaseVo = getChild(groupPosition, childPosition);

      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.available_infobases_child_layout, null);
      }

      TextView tvChild = (TextView) view.findViewById(R.id.tvChild);
      tvChild.setText(getItemName(availableInfobaseVo));

      final TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
      final ImageButton ivCurrent = (ImageButton) view.findViewById(R.id.ivCurrent);
      final ImageButton ivDownload = (ImageButton) view.findViewById(R.id.ivDownload);

      ivDownload.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (InfobaseListAdapter.this.listener != null) {
            InfobaseListAdapter.this.listener.onClickDownloadButton(availableInfobaseVo);
          }
        }
      });

      // With no listener, the current icon is made INVISIBLE, which keeps its space, while the
      // status text and download button are GONE.
      if (listener == null) {

        tvStatus.setVisibility(View.GONE);
        ivCurrent.setVisibility(View.INVISIBLE);
        ivDownload.setVisibility(View.GONE);

      } else {

        // NEW and UPDATED rows both show a status label and the download button. The button is
        // kept unfocusable so that the row itself can still take clicks in the list.
        if (availableInfobaseVo.getStatus() == InfobaseAvailabilityStatus.NEW) {

          tvStatus.setText(R.string.new_availability_status);
          tvStatus.setVisibility(View.VISIBLE);
          ivCurrent.setVisibility(View.GONE);
          ivDownload.setVisibility(View.VISIBLE);
          ivDownload.setFocusable(false);

        } else if (availableInfobaseVo.getStatus() == InfobaseAvailabilityStatus.UPDATED) {

          tvStatus.setText(R.string.updated_availability_status);
          tvStatus.setVisibility(View.VISIBLE);
          ivCurrent.setVisibility(View.GONE);
          ivDownload.setVisibility(View.VISIBLE);
          ivDownload.setFocusable(false);

        } else {

          // Any other status, including CURRENT, shows the current icon instead of the download
          // button.
          tvStatus.setVisibility(View.GONE);
          ivCurrent.setVisibility(View.VISIBLE);
          ivCurrent.setFocusable(false);
          ivDownload.setVisibility(View.GONE);

        }

      }

      return view;
    }


    @Override
    protected String getGroupName(AvailableInfobaseVo groupItem) {
      return groupItem.getLanguageName();
    }


    @Override
    protected String getItemName(AvailableInfobaseVo item) {
      return item.getName();
    }


    /**
     * Re-reads the languages through the manager's context, clears the items and the recently-used
     * flag, rebuilds everything, then notifies the list view.
     */
    public void reloadInfobases() {

      languageList = new LanguageDao(InfobaseManager.this.context).getList();

      removeAll();
      containsRecentlyUsed = false;
      loadInfobases();

      notifyDataSetChanged();
    }

    /**
     * Each available entry that passes the version filter starts as NEW, and its code goes into a
     * TreeSet so that items within each language are added in code order. Installed Bible and
     * message infobases then refine the statuses. The recently used group is added first, followed
     * by one pass per language.
     */
    protected void loadInfobases() {

      // use available version as the base list.
      Map<String, AvailableInfobaseVo> map = new HashMap<String, AvailableInfobaseVo>();

      SortedSet<String> sortedCodes = new TreeSet<String>();

      AvailableInfobaseDao availableInfobaseDao = new AvailableInfobaseDao(InfobaseManager.this.context);
      List<AvailableInfobaseVo> list = availableInfobaseDao.getList();

      for (AvailableInfobaseVo item : list) {

        // skip the infobases below version 8.
        if (item.getMinAppVersion() < HubResources.MIN_INFOBASE_VERSION) {
          continue;
        }

        item.setStatus(InfobaseAvailabilityStatus.NEW);

        sortedCodes.add(item.getCode());
        map.put(item.getCode(), item);
      }

      BibleInfobaseDao bibleInfobaseDao = new BibleInfobaseDao(InfobaseManager.this.context);
      MessageInfobaseDao messageInfobaseDao = new MessageInfobaseDao(InfobaseManager.this.context);

      List<InfobaseVo> listInfobase = bibleInfobaseDao.getList();

      // Bible entries come before message entries. In sortRecentlyOpened, two infobases with the
      // same lastOpened value share one key, so the later message entry replaces the Bible one.
      listInfobase.addAll(messageInfobaseDao.getList());

      // update the infobase status.
      updateAvailabilityStatus(map, listInfobase);

      // The same value objects are added here and again under their language. Their languageName
      // is therefore set first to the recently used label and then overwritten by the language
      // loop.
      List<AvailableInfobaseVo> recentlyOpenedList = sortRecentlyOpened(map, listInfobase);
      // populate the recently used.
      for (AvailableInfobaseVo item : recentlyOpenedList) {

        // Without a listener, entries that are not installed (still NEW) are left out of both the
        // recent group and the language groups.
        if (listener == null && item.getStatus() == InfobaseAvailabilityStatus.NEW) {
          continue;
        }

        item.setLanguageName(getContext().getResources().getString(R.string.recently_used));
        addItem(item);
        containsRecentlyUsed = true;
      }

      // Scans every sorted code for each language. An infobase whose language code matches no
      // entry in languageList is never added.
      for (LanguageVo language : languageList) {

        // populate the items according to the sorted codes
        // to avoid having to sort it afterwards.

        for (String code : sortedCodes) {

          AvailableInfobaseVo infobase = map.get(code);


          // map.get never returns null here, because sortedCodes and map are filled together from
          // the same items.
          if (listener == null && infobase.getStatus() == InfobaseAvailabilityStatus.NEW) {
            continue;
          }

          if (infobase.getLanguageCode().equals(language.getCode())) {
            infobase.setLanguageName(language.getForeignName());
            addItem(infobase);
          }

        }
      }
    }

    /**
     * Installed infobases with no available entry are ignored. An installed copy below the minimum
     * version stays NEW, so a download is offered. An available entry with a higher minAppVersion
     * or revision becomes UPDATED; otherwise it is CURRENT. Example: installed revision 3 with
     * available revision 4 gives UPDATED, while equal versions and revisions give CURRENT.
     */
    private void updateAvailabilityStatus(Map<String, AvailableInfobaseVo> map, List<InfobaseVo> listInfobase) {

      for (InfobaseVo infobase : listInfobase) {

        AvailableInfobaseVo availableInfobase = map.get(infobase.getCode());

        if (availableInfobase == null) {
          continue;
        }

        if (infobase.getMinAppVersion() < HubResources.MIN_INFOBASE_VERSION) {
          availableInfobase.setStatus(InfobaseAvailabilityStatus.NEW);
          continue;
        }

        if ((availableInfobase.getMinAppVersion() > infobase.getMinAppVersion())
            || (availableInfobase.getRevision() > infobase.getRevision())) {
          availableInfobase.setStatus(InfobaseAvailabilityStatus.UPDATED);
          continue;
        }

        availableInfobase.setStatus(InfobaseAvailabilityStatus.CURRENT);
      }
    }

    /**
     * Descending sorting of infobases by last opened date
     *
     * @param availableByCode
     * @param listInfobase
     */
    private List<AvailableInfobaseVo> sortRecentlyOpened(Map<String, AvailableInfobaseVo> availableByCode,
        List<InfobaseVo> listInfobase) {

      List<AvailableInfobaseVo> sorted = new ArrayList<AvailableInfobaseVo>();

      // Keyed by lastOpened, so the map is in ascending time order and entries with equal
      // timestamps collapse to the last one put.
      SortedMap<Long, InfobaseVo> sortedLastOpened = new TreeMap<Long, InfobaseVo>();

      for (InfobaseVo infobase : listInfobase) {
        sortedLastOpened.put(infobase.getLastOpened(), infobase);
      }

      Long[] keys = sortedLastOpened.keySet().toArray(new Long[sortedLastOpened.size()]);

      int rcount = 0;
      // Walks keys from newest to oldest. Example: values 300, 0 and 200 are visited as 300, then
      // 200, and the walk stops at 0, because every key that follows is no larger. Installed
      // infobases missing from the available map are skipped without counting toward the cap.
      for (int i = keys.length - 1; i >= 0; i--) {

        // remove from recently opened, those that have not been opened at all.
        InfobaseVo infobaseVo = sortedLastOpened.get(keys[i]);

        if (infobaseVo.getLastOpened() == 0) {
          break;
        }

        if (rcount == MAX_RECENTLY_OPENED_IN_LIST) {
          break;
        }

        if (availableByCode.containsKey(infobaseVo.getCode())) {
          sorted.add(availableByCode.get(infobaseVo.getCode()));
          rcount++;
        }

      }

      return sorted;
    }

  }
}
