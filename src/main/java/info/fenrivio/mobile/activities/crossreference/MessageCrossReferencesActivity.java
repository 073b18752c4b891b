/*
 * Supplies the message side of the cross-reference screen. The base activity runs searching,
 * paging and restore, and this subclass gives its own data store tag, the list of message
 * infobases and their search, a query matching any of the source ids, ordering by primary id and
 * HTML built paragraph by paragraph. A tapped hit opens InfobaseActivity at its message and block.
 */
package info.fenrivio.mobile.activities.crossreference;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.rentarel.searchengine.JnMessageSearchResult;
import com.rentarel.searchengine.JnQuerySearch;

import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.MessageQuerySearch;
import info.fenrivio.mobile.activities.InfobaseActivity;
import info.fenrivio.mobile.database.MessageInfobaseDao;
import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.util.UiHelper;
import info.fenrivio.mobile.util.datastore.MessageCrossReferencesDataStore;
import info.fenrivio.mobile.util.datastore.MessageCrossReferencesDataStoreServices;

import java.util.Comparator;
import java.util.Locale;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class MessageCrossReferencesActivity extends CrossReferencesActivity<JnMessageSearchResult, MessageCrossReferencesDataStore> {

    private static final String DATA_SOURCE_TAG = "MessageCrossReferences";
    /**
     * Opened with this activity as context, it supplies the spinner's cursor and is closed in
     * onDestroy.
     */
    MessageInfobaseDao dao = new MessageInfobaseDao(this);

    @Override
    protected MessageCrossReferencesDataStore findDataStore() {
        // Uses the same store lookup as the Bible screen but under its own tag, so the two screens
        // keep separate pages, positions and infobase choices.
        return MessageCrossReferencesDataStoreServices.getInstance().find(DATA_SOURCE_TAG);
    }

    @Override
    protected MessageCrossReferencesDataStore newDataStore() {
        return MessageCrossReferencesDataStoreServices.getInstance().add(DATA_SOURCE_TAG);
    }

    @Override
    public void onDestroy() {
        // Closed before super.onDestroy, which records the chosen infobase in the store.
        dao.close();
        super.onDestroy();
    }

    @Override
    protected Cursor infobaseList() {
        return dao.list();
    }

    @Override
    protected JnQuerySearch<JnMessageSearchResult> getQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException, JnMediaNotFoundException, JnMediaUnavailableException, JnMediaReadOnlyException, JnMediaUnknownErrorException {
        return new MessageQuerySearch(context, infobaseCode);
    }

    @Override
    protected Query getSourceIdQuery(long[] sourceIds) {
        // Adds one SHOULD clause per source id on the verseIds field, so a message matches if it
        // holds any of them. For example, ids {12, 15} give two clauses and return hits for either
        // id.
        BooleanQuery query = new BooleanQuery();
        for (long sourceId : sourceIds) {
            query.add(new TermQuery(new Term("verseIds", "" + sourceId)), BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    @Override
    protected Comparator<JnMessageSearchResult> getNaturalOrderComparator() {
        return new Comparator<JnMessageSearchResult>() {
            @Override
            public int compare(JnMessageSearchResult result1, JnMessageSearchResult result2) {
                // Orders by ascending primary id: 3 against 8 gives -1, equal ids give 0.
                return (result1.getPrimaryId() < result2.getPrimaryId() ? -1 : (result1.getPrimaryId() == result2.getPrimaryId() ? 0 : 1));
            }
        };
    }

    @Override
    protected String getReference(JnMessageSearchResult result) {
        // For example, refNum "A", block 7 and title "T" give "A - # 7 - T".
        return String.format("%s - # %d - %s", result.getRefNum(), result.getBlock(), result.getTitle());
    }

    @Override
    protected String formatSearchResult(JnMessageSearchResult result, int position) {
        StringBuilder builder = new StringBuilder();
        String className = "results-item" + ((position > 1 || getDataStore().getPageNumber() > 1) ? " separator" : "");
        // Message id and block take the places where the Bible screen passes chapter id and verse.
        // The bridge first records the position as the top item, then hands these two values to
        // onClickSearchResult.
        builder.append(String.format(Locale.US, "<div class=\"%s\" id=\"v%d\" onclick=\"setVisited(this);Android.onClickResult(%d,%d,%d)\">",
                className, position, position, result.getMessageId(), result.getBlock()));
        builder.append(HtmlHelper.formatReference(getReference(result))).append("<br/>");
        // After UiHelper.stripParagraphNumbers, each newline-separated line becomes its own
        // sermon-text paragraph.
        String[] paragraphs = UiHelper.stripParagraphNumbers(result.getContent()).split("\n");
        for (String paragraph : paragraphs) {
            builder.append("<p class='sermon-text'>");
            builder.append("<span class=\"wmb\">").append(HtmlHelper.formatContent(paragraph)).append("</span>").append("</p>");
        }
        builder.append("</div>");
        return builder.toString();
    }

    @Override
    public void onClickSearchResult(long messageId, int blockNum) {
        // Opens the reader on the selected infobase with messageId and blockNum in the nested args
        // Bundle. These keys differ from the Bible screen's chapterId and verse.
        Intent myIntent = new Intent(this, InfobaseActivity.class);
        myIntent.putExtra("infobaseCode", getInfobaseCode());
        Bundle args = new Bundle();
        args.putLong("messageId", messageId);
        args.putInt("blockNum", blockNum);
        myIntent.putExtra("args", args);
        startActivity(myIntent);
    }
}
