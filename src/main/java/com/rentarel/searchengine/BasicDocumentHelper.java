package com.rentarel.searchengine;

import org.apache.lucene.document.Document;

/**
 * A document helper that simply uses the properties of the base class JnSearchResult.
 * This prevents from having to subclass the AbstractDocumentHelper.
 *
 */
public class BasicDocumentHelper extends AbstractDocumentHelper<JnBasicSearchResult> {

	@Override
	protected Document toDocument(JnBasicSearchResult searchResult) {
		// Only the base fields are written (primary key, reference, content), so this round-trips
		// exactly what JnSearchResult holds.
		Document doc = new Document();
		super.loadDocument(doc, searchResult);
		return doc;
	}

	@Override
	protected JnBasicSearchResult toSearchResult(Document doc) {
		JnBasicSearchResult item = new JnBasicSearchResult();
		super.loadSearchResult(item, doc);
		return item;
	}

}
