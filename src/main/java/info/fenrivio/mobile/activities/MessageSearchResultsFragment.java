/*
 * Adapts the generic search results fragment to messages. It draws stores from
 * MessageDataStoreServices, runs each query through a MessageQuerySearch for the infobase and sets
 * fragment and page sizes for the engine. The two filter buttons of the shared layout are hidden.
 * Each hit becomes an HTML div whose click handler calls Android.onClickResult with the result's
 * position, message id and block number.
 */
package info.fenrivio.mobile.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rentarel.searchengine.JnMessageSearchResult;
import com.rentarel.searchengine.JnQuerySearch;
import com.rentarel.searchengine.JnSearchProperties;

import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.MessageQuerySearch;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.util.datastore.MessageDataStore;
import info.fenrivio.mobile.util.datastore.MessageDataStoreServices;

import java.util.Locale;

import org.apache.lucene.search.Query;

public class MessageSearchResultsFragment extends SearchResultsFragment<JnMessageSearchResult, MessageDataStore> {
    @Override
    protected MessageDataStore findDataStore(String name) {
        return MessageDataStoreServices.getInstance().find(name);
    }

    @Override
    protected MessageDataStore addDataStore(String name) {
        return MessageDataStoreServices.getInstance().add(name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initSearchProperties(JnSearchProperties searchProperties) {
        // super runs first so these three values override whatever it set: up to 10 fragments of
        // 100 characters per hit and 100 hits per page.
        super.initSearchProperties(searchProperties);

        searchProperties.setMaxNumFragments(10);
        searchProperties.setFragCharSize(100);
        searchProperties.setPageSize(100);
    }

    @Override
    protected void loadView(View view) {
        super.loadView(view);
        // Message search offers no filters, so both filter buttons are removed from the layout.
        Button button1 = (Button) view.findViewById(R.id.search_filter_1);
        button1.setVisibility(View.GONE);
        Button button2 = (Button) view.findViewById(R.id.search_filter_2);
        button2.setVisibility(View.GONE);
    }

    @Override
    protected Query getSearchScope() {
        return null;
    }

    @Override
    protected JnQuerySearch<JnMessageSearchResult> getQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException, JnMediaNotFoundException, JnMediaUnavailableException, JnMediaReadOnlyException, JnMediaUnknownErrorException {
        return new MessageQuerySearch(context, infobaseCode);
    }

    @Override
    protected String getReference(JnMessageSearchResult searchResult) {
        // Locale.ENGLISH keeps the block number in ASCII digits; e.g. ref "A1", block 3 and title
        // "Notice" give "A1 - # 3 - Notice".
        return String.format(
                Locale.ENGLISH,
                "%s - # %d - %s",
                searchResult.getRefNum(),
                searchResult.getBlock(),
                searchResult.getTitle()
            );
    }

    @Override
    protected String formatSearchResult(JnMessageSearchResult searchResult, int resultCount) {
        StringBuilder content = new StringBuilder();
        String classes = "results-item";
        // Every result except the first one on page one gets the separator class; e.g. result 1 on
        // page 2 gives "results-item separator".
        if (resultCount > 1 || getDataStore().getPageNumber() > 1)
            classes = classes + " separator";
        // resultCount is used both as the div id suffix and as the first argument to the click
        // handler, followed by the message id and block number.
        content.append(String.format(Locale.US, "<div class=\"%s\" id=\"v%d\" onclick=\"setVisited(this);Android.onClickResult(%d,%d,%d)\">",
                classes, resultCount, resultCount,
                searchResult.getMessageId(), searchResult.getBlock()));
        content.append("<a id='vid").append(resultCount).append("'></a>");
        content.append(HtmlHelper.formatReference(getReference(searchResult))).append("<br/>");
        // Newlines become <br/> before HTML formatting so the line breaks survive in the page.
        content.append(HtmlHelper.formatContent(searchResult.getContent().replaceAll("\n", "<br/>\n")));
        content.append("</div>");
        return content.toString();
    }
}
