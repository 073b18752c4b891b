/*
 * Searches a Bible infobase index, using BibleHelper to map documents to verse results, and adds a
 * lookup of one verse by its numeric id.
 */
package info.fenrivio.mobile;

import android.content.Context;

import com.rentarel.searchengine.AbstractDocumentHelper;
import com.rentarel.searchengine.BibleHelper;
import com.rentarel.searchengine.JnBibleSearchResult;
import com.rentarel.searchengine.NumericQuery;

import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;

import java.io.IOException;

public class BibleQuerySearch extends AbstractQuerySearch<JnBibleSearchResult> {

	public BibleQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException,
			JnMediaNotFoundException, JnMediaUnavailableException, JnMediaUnknownErrorException,
			JnMediaReadOnlyException {
		super(context, infobaseCode);
	}

	/**
	 * Matches the verse id field exactly through a single-value numeric range query. findDocument
	 * from the parent search class turns the match into a result, and index read errors surface as
	 * IOException.
	 */
	public JnBibleSearchResult findByVerseId(int verseId) throws IOException {
		return findDocument(NumericQuery.newIntQuery(BibleHelper.FIELD_VERSE_ID, verseId));
	}

	/**
	 * Each call creates a fresh helper.
	 */
	@Override
	protected AbstractDocumentHelper<JnBibleSearchResult> getHelper() {
		return new BibleHelper();
	}

}
