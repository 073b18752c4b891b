/*
 * Presents Bible search hits for one infobase and lets the user narrow them by section or by book.
 * The chosen section and book live in the BibleDataStore, which is seeded from the fragment
 * arguments in onCreate and read later by getSearchScope to build the Lucene filter query and by
 * updateSearchButtonLabels to caption the two filter buttons. Tapping a filter button hands the
 * choice to the host BibleSearchActivity. Each hit is rendered as an HTML block whose click
 * handler reports the result index, chapter id and first verse to a JavaScript interface named
 * Android.
 */
package info.fenrivio.mobile.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.rentarel.searchengine.JnBibleSearchResult;
import com.rentarel.searchengine.JnQuerySearch;
import com.rentarel.searchengine.JnSearchProperties;

import info.fenrivio.mobile.BibleQuerySearch;
import info.fenrivio.mobile.HtmlHelper;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.BibleResources;
import info.fenrivio.mobile.util.datastore.BibleDataStore;
import info.fenrivio.mobile.util.datastore.BibleDataStoreServices;

import java.util.Locale;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Shows the results of Bible searches, filtered by section or book.
 */
public class BibleSearchResultsFragment extends SearchResultsFragment<JnBibleSearchResult, BibleDataStore> {

    private TextView mBookButton;
    private TextView mSectionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments, when present, overwrite whatever filter the data store already held; a
        // missing key reads as 0 through getInt.
        if (getArguments() != null) {
            getDataStore().setCurrentBibleSection(getArguments().getInt("currentBibleSection"));
            getDataStore().setCurrentBookId(getArguments().getInt("currentBookId"));
        }
    }

    @Override
    protected BibleDataStore findDataStore(String infobaseCode) {
        return BibleDataStoreServices.getInstance().find(infobaseCode);
    }

    @Override
    protected BibleDataStore addDataStore(String infobaseCode) {
        return BibleDataStoreServices.getInstance().add(infobaseCode);
    }

    @Override
    protected void initSearchProperties(JnSearchProperties properties) {
        super.initSearchProperties(properties);
        // These settings run after the base defaults, so they override them.
        properties.setPageSize(50);
        properties.setFragCharSize(50000);
        properties.setMaxNumFragments(1);
    }

    @Override
    protected void loadView(View view) {
        super.loadView(view);

        // The view is cast to Button but kept as a TextView, which is all the label updates need.
        mSectionButton = (Button) view.findViewById(R.id.search_filter_1);
        mSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // A tap is ignored when the host is not a BibleSearchActivity.
                if (activity instanceof BibleSearchActivity) {
                    ((BibleSearchActivity) activity).chooseBibleSection();
                }
            }
        });

        mBookButton = (Button) view.findViewById(R.id.search_filter_2);
        mBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof BibleSearchActivity) {
                    ((BibleSearchActivity) activity).chooseBibleBook();
                }
            }
        });

        // This must run after both buttons are assigned, because it writes to both of them.
        updateSearchButtonLabels();
    }

    /**
     * Updates the labels for the filter selection buttons
     */
    private void updateSearchButtonLabels() {
        // With no infobase loaded, the buttons keep the labels from the layout.
        if (getInfobase(getInfobaseCode()) == null) {
            return;
        }

        // Update section
        BibleSectionFilter sectionFilter = new BibleSectionFilter();
        // The section id indexes the bible_sections string array.
        mSectionButton.setText(sectionFilter.getText(getDataStore().getCurrentBibleSection()));

        // Update book
        BibleBooksFilter booksFilter = new BibleBooksFilter();
        // A book id of 0 means no book is chosen and shows the all-books label.
        mBookButton.setText(booksFilter.getText(getDataStore().getCurrentBookId()));
    }

    protected JnQuerySearch<JnBibleSearchResult> getQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException, JnMediaNotFoundException, JnMediaUnavailableException, JnMediaReadOnlyException, JnMediaUnknownErrorException {
        return new BibleQuerySearch(context, infobaseCode);
    }

    @Override
    protected String getReference(JnBibleSearchResult searchResult) {
        BibleResources bibleResources = BibleResources.getInstance();
        return bibleResources.buildVerseReference(searchResult.getBookName(), searchResult.getChapter(), searchResult.verses());
    }

    @Override
    protected Query getSearchScope() {
        Query searchScope = null;
        // Only one scope is applied: the book if one is chosen, else the testament
        if (getDataStore().getCurrentBookId() != 0) {
            // Equal inclusive bounds match exactly one numeric bookId; for book 5 this is the
            // range [5, 5].
            searchScope = NumericRangeQuery.newIntRange(
                    "bookId",
                    getDataStore().getCurrentBookId(),
                    getDataStore().getCurrentBookId(),
                    true,
                    true);
        } else if (getDataStore().getCurrentBibleSection() != BibleResources.BOOK_SECTION_ALL) {
            // Every section other than OT becomes "NT", so any value that is neither ALL nor OT is
            // treated as the New Testament.
            String scopeName = (getDataStore().getCurrentBibleSection() == BibleResources.BOOK_SECTION_OT) ? "OT" : "NT";
            searchScope = new TermQuery(new Term("testament", scopeName));
        }
        // A null return means no book or section is chosen, so no scope is applied.
        return searchScope;
    }

    /**
     * Format individual results in the results list
     *
     * @param searchResult Search result to be formatted
     * @param index        nth result
     * @return the result as an HTML block
     */
    protected String formatSearchResult(JnBibleSearchResult searchResult, int index) {
        String resultStyle = "results-item";
        StringBuilder builder = new StringBuilder();
        // Every item after the first gets a separator: on page 1, index 1 has none and index 2 has
        // one; on page 2, even index 1 has one.
        if (index > 1 || getDataStore().getPageNumber() > 1) {
            resultStyle += " separator";
        }

        // Locale.US keeps the %d numbers in ASCII digits so the generated JavaScript stays valid;
        // the div id "v<index>" and the anchor "vid<index>" let the page locate each result.
        builder.append(String.format(Locale.US, "<div class=\"%s\" id=\"v%d\" onclick=\"setVisited(this);Android.onClickResult(%d,%d,%d)\">", resultStyle, index, index, searchResult.getChapterId(), searchResult.getFirstVerse()));
        builder
                .append("<a id='vid").append(index).append("'></a>")
                .append(HtmlHelper.formatReference(getReference(searchResult)))
                .append("<br/>")
                .append(HtmlHelper.formatContent(searchResult.getContent().replaceAll("\n", "<br/>\n")))
                .append("</div>")
        ;

        return builder.toString();
    }

    /**
     * Implements the Section Filter (All, OT, NT)
     */
    private class BibleSectionFilter {
        /**
         * Loaded once per filter instance from resources, so each label refresh re-reads the
         * array.
         */
        String[] sectionNames;

        BibleSectionFilter() {
            sectionNames = getResources().getStringArray(R.array.bible_sections);
        }

        String getText(int sectionId) {
            // An id outside the array falls back to its plain number; for example, 7 with three
            // names shows "7".
            if (sectionId >= 0 && sectionId < sectionNames.length)
                return sectionNames[sectionId];
            else
                return String.valueOf(sectionId);
        }

    }

    /**
     * Implements the Books Filter
     */
    private class BibleBooksFilter {
        String getText(int bookId) {
            if (bookId == 0) {
                return getResources().getString(R.string.all_bible_books);
            }

            // The book name comes from the Bible infobase; without an infobase, the numeric id is
            // shown instead.
            if (getInfobase(getInfobaseCode()) != null) {
                InfobaseManager infobaseManager = InfobaseManager.getInstance(getActivity());

                return infobaseManager.getBibleInfobase(getInfobaseCode()).getBookName(bookId);
            } else {
                return String.valueOf(bookId);
            }
        }
    }
}
