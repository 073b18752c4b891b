/*
 * Supplies the Bible side of the cross-reference screen. The base activity runs searching, paging
 * and restore, and this subclass plugs in its own data store tag, the list of Bible infobases, the
 * search engine, a query on the source block id, ordering by verse id and the HTML for each hit. A
 * tapped hit opens InfobaseActivity at its chapter and first verse.
 */
package info.fenrivio.mobile.activities.crossreference;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.rentarel.searchengine.JnBibleSearchResult;
import com.rentarel.searchengine.JnQuerySearch;

import info.fenrivio.mobile.BibleQuerySearch;
import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.activities.InfobaseActivity;
import info.fenrivio.mobile.database.BibleInfobaseDao;
import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.util.BibleResources;
import info.fenrivio.mobile.util.datastore.BibleCrossReferencesDataStore;
import info.fenrivio.mobile.util.datastore.BibleCrossReferencesDataStoreServices;

import java.util.Comparator;
import java.util.Locale;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class BibleCrossReferencesActivity extends CrossReferencesActivity<JnBibleSearchResult, BibleCrossReferencesDataStore> {

    private static final String DATA_SOURCE_TAG = "BibleCrossReferences";
    /**
     * Opened with this activity as context, it supplies the spinner's cursor through list() and is
     * closed in onDestroy.
     */
    BibleInfobaseDao dao = new BibleInfobaseDao(this);

    /**
     * Looks up the store registered under DATA_SOURCE_TAG, so a new instance of this screen sees
     * the pages, top item and infobase left by the last one. The base class calls newDataStore
     * only when this returns null.
     */
    @Override
    protected BibleCrossReferencesDataStore findDataStore() {
        return BibleCrossReferencesDataStoreServices.getInstance().find(DATA_SOURCE_TAG);
    }

    @Override
    protected BibleCrossReferencesDataStore newDataStore() {
        return BibleCrossReferencesDataStoreServices.getInstance().add(DATA_SOURCE_TAG);
    }

    @Override
    public void onDestroy() {
        // The DAO is closed before super.onDestroy, which still writes the chosen infobase code
        // into the data store.
        dao.close();
        super.onDestroy();
    }

    @Override
    protected Cursor infobaseList() {
        return dao.list();
    }

    @Override
    protected JnQuerySearch<JnBibleSearchResult> getQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException, JnMediaNotFoundException, JnMediaUnavailableException, JnMediaReadOnlyException, JnMediaUnknownErrorException {
        return new BibleQuerySearch(context, infobaseCode);
    }

    /**
     * Matches documents whose blockIds field holds the first source id as a string. Any further
     * ids in the array are not used.
     */
    @Override
    protected Query getSourceIdQuery(long[] sourceIds) {
        return new TermQuery(new Term("blockIds", String.valueOf(sourceIds[0])));
    }

    @Override
    protected Comparator<JnBibleSearchResult> getNaturalOrderComparator() {
        return new Comparator<JnBibleSearchResult>() {
            @Override
            public int compare(JnBibleSearchResult result1, JnBibleSearchResult result2) {
                // Orders hits by ascending verse id: ids 5 and 9 give -1, equal ids give 0, and 9
                // against 5 gives 1.
                return (result1.getVerseId() < result2.getVerseId() ? -1 : (result1.getVerseId() == result2.getVerseId() ? 0 : 1));
            }
        };
    }

    @Override
    protected String getReference(JnBibleSearchResult result) {
        return BibleResources.getInstance().buildVerseReference(result.getBookName(), result.getChapter(), result.verses());
    }

    @Override
    protected String formatSearchResult(JnBibleSearchResult result, int position) {
        StringBuilder builder = new StringBuilder();
        // Items get the separator class unless they are the first, position 1, on the first page.
        String className = "results-item" + ((position > 1 || getDataStore().getPageNumber() > 1) ? " separator" : "");
        // The onclick hands position, chapter id and first verse to the base class's JavaScript
        // bridge. The bridge records the position as the top item, which matches this div's id
        // v<position>, and then calls onClickSearchResult.
        builder.append(String.format(Locale.US, "<div class=\"%s\" id=\"v%d\" onclick=\"setVisited(this);Android.onClickResult(%d,%d,%d)\">",
                className, position, position, result.getChapterId(), result.getFirstVerse()));
        builder.append(HtmlHelper.formatReference(getReference(result)));
        // Newlines in the verse text become <br/> tags, so the breaks still show once the text is
        // in HTML.
        builder.append("<br/>").append(HtmlHelper.formatContent(result.getContent().replaceAll("\n", "<br/>\n"))).append("</div>");
        return builder.toString();
    }

    @Override
    public void onClickSearchResult(long chapterId, int verse) {
        // Opens the reader on the infobase now selected in the spinner, with chapter id and verse
        // packed in a nested Bundle under the key args.
        Intent myIntent = new Intent(this, InfobaseActivity.class);
        myIntent.putExtra("infobaseCode", getInfobaseCode());
        Bundle args = new Bundle();
        args.putLong("chapterId", chapterId);
        args.putInt("verse", verse);
        myIntent.putExtra("args", args);
        startActivity(myIntent);
    }
}
