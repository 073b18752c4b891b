package com.rentarel.searchengine;

import com.rentarel.searchengine.util.JnNumberUtil;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

public class MessageHelper extends AbstractDocumentHelper<JnMessageSearchResult> {
	public static final String FIELD_BLOCK_ID = "blockId";
	public static final String FIELD_LOCATION = "location";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_VERSE_IDS = "verseIds";
	public static final String FIELD_VERSE_ID_COUNT = "verseIdCount";
	public static final String FIELD_MESSAGE_ID = "messageId";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_OLD_TITLES = "oldTitle";
	public static final String FIELD_BLOCK = "block";
	public static final String FIELD_REF_NUM = "refNum";
	public static final String FIELD_MESSAGE_NUM = "messageNum";

	@Override
	protected Document toDocument(JnMessageSearchResult result) {
		Document doc = new Document();

		super.loadDocument(doc, result);

		// Add in the annotated metadata.
		doc.add(new LongField(FIELD_BLOCK_ID, result.getBlockId(), Field.Store.YES));
		doc.add(new LongField(FIELD_MESSAGE_ID, result.getMessageId(), Field.Store.YES));
		doc.add(new IntField(FIELD_MESSAGE_NUM, result.getMessageNum(), Field.Store.YES));
		doc.add(new IntField(FIELD_BLOCK, result.getBlock(), Field.Store.YES));

		// StringField indexes each whole value as a single token, so ref number, title, old
		// titles, location and date match only as exact values, not word by word.
		String refNum = testForNull(result.getRefNum());
		doc.add(new StringField(FIELD_REF_NUM, refNum, Field.Store.YES));
		String title = testForNull(result.getTitle());
		doc.add(new StringField(FIELD_TITLE, title, Field.Store.YES));
		String oldTitle = testForNull(result.getOldTitles());
		doc.add(new StringField(FIELD_OLD_TITLES, oldTitle, Field.Store.YES));
		String location = testForNull(result.getLocation());
		doc.add(new StringField(FIELD_LOCATION, location, Field.Store.YES));
		String date = testForNull(result.getDate());
		doc.add(new StringField(FIELD_DATE, date, Field.Store.YES));

		// Verse ids are indexed space-separated but not stored, so toSearchResult cannot rebuild
		// the list. Only the count comes back.
		String verseIds = toString(result.getVerseIdList());
		if (verseIds != null)
			doc.add(new TextField(FIELD_VERSE_IDS, verseIds, Field.Store.NO));
		doc.add(new IntField(FIELD_VERSE_ID_COUNT, result.getVerseIdCount(), Field.Store.YES));

		return doc;
	}

	/**
	 * Joins the ids with single spaces, e.g. [3, 17, 42] becomes "3 17 42". A null list gives
	 * null, so no verse id field is added. An empty list gives an empty string, which is still
	 * added.
	 */
	private String toString(List<Integer> list) {
		if (list == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Each Integer is unboxed to long, so a null element in the list throws.
		for (long verseId : list) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(verseId);
		}
		return sb.toString();
	}

	@Override
	protected JnMessageSearchResult toSearchResult(Document doc) {
		JnMessageSearchResult result = new JnMessageSearchResult();

		// The base helper fills the common fields first, and the message-specific setters below
		// then add their own.
		super.loadSearchResult(result, doc);

		// Numeric fields come back as their stored string form, and JnNumberUtil turns a missing
		// or unparsable value into 0.
		result.setMessageId(JnNumberUtil.getLongValue(doc.get(FIELD_MESSAGE_ID)));
		result.setMessageNum(JnNumberUtil.getIntegerValue(doc.get(FIELD_MESSAGE_NUM)));
		result.setBlockId(JnNumberUtil.getLongValue(doc.get(FIELD_BLOCK_ID)));
		result.setBlock(JnNumberUtil.getIntegerValue(doc.get(FIELD_BLOCK)));
		result.setRefNum(doc.get(FIELD_REF_NUM));
		result.setTitle(doc.get(FIELD_TITLE));
		result.setOldTitles(doc.get(FIELD_OLD_TITLES));
		result.setLocation(doc.get(FIELD_LOCATION));
		result.setDate(doc.get(FIELD_DATE));

		result.setVerseIdCount(JnNumberUtil.getIntegerValue(doc.get(FIELD_VERSE_ID_COUNT)));

		return result;
	}
}
