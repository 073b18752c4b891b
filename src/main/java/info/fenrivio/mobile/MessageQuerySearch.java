/*
 * Searches a message infobase index, using MessageHelper to map documents to message results, and
 * adds a lookup of one message block by its numeric id.
 */
package info.fenrivio.mobile;

import android.content.Context;

import com.rentarel.searchengine.AbstractDocumentHelper;
import com.rentarel.searchengine.JnMessageSearchResult;
import com.rentarel.searchengine.MessageHelper;
import com.rentarel.searchengine.NumericQuery;

import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;

import java.io.IOException;

public class MessageQuerySearch extends AbstractQuerySearch<JnMessageSearchResult> {

	public MessageQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException,
			JnMediaNotFoundException, JnMediaUnavailableException, JnMediaUnknownErrorException,
			JnMediaReadOnlyException {
		super(context, infobaseCode);
	}

	/**
	 * Matches the block id field exactly through a single-value numeric range query. findDocument
	 * from the parent search class turns the match into a result, and index read errors surface as
	 * IOException.
	 */
	public JnMessageSearchResult findByBlockId(long blockId) throws IOException {
		return findDocument(NumericQuery.newLongQuery(MessageHelper.FIELD_BLOCK_ID, blockId));
	}

	/**
	 * Each call creates a fresh helper.
	 */
	@Override
	protected AbstractDocumentHelper<JnMessageSearchResult> getHelper() {
		return new MessageHelper();
	}

}
