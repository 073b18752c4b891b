package com.rentarel.searchengine;

import com.rentarel.searchengine.util.JnNumberUtil;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

public class BibleHelper extends AbstractDocumentHelper<JnBibleSearchResult> {

  public static final String FIELD_VERSE_ID = "verseId";
  public static final String FIELD_VERSE = "verse";
  public static final String FIELD_BOOK_ID = "bookId";
  public static final String FIELD_CHAPTER_ID = "chapterId";
  public static final String FIELD_CHAPTER_NUM = "chapterNum";
  public static final String FIELD_CHAPTER = "chapter";
  public static final String FIELD_BOOK_NAME = "bookName";
  public static final String FIELD_TESTAMENT = "testament";
  public static final String FIELD_BLOCK_IDS = "blockIds";
  public static final String FIELD_BLOCK_ID_COUNT = "blockIdCount";

  public static final String SECTION_OLD_TESTAMENT = "OT";
  public static final String SECTION_NEW_TESTAMENT = "NT";

  /**
   * getTestament counts book ids up to this value as Old Testament.
   */
  public static final int NUM_OT_BOOKS = 39;

  protected Document toDocument(JnBibleSearchResult searchResult) {

    Document doc = new Document();
    Field field;

    super.loadDocument(doc, searchResult);

    // Verse ids and verses are each added as repeated values of one field. toSearchResult reads
    // them back with getValues.
    for (int verseId : searchResult.verseIds()) {
      field = new IntField(FIELD_VERSE_ID, verseId, Store.YES);
      doc.add(field);
    }

    for (int verse : searchResult.verses()) {
      field = new IntField(FIELD_VERSE, verse, Store.YES);
      doc.add(field);
    }

    int bookId = searchResult.getBookId();
    field = new IntField(FIELD_BOOK_ID,  bookId, Store.YES);
    doc.add(field);

    int chapterId = searchResult.getChapterId();
    field = new IntField(FIELD_CHAPTER_ID,  chapterId, Store.YES);
    doc.add(field);

    int chapterNum = searchResult.getChapterNum();
    field = new IntField(FIELD_CHAPTER_NUM, chapterNum, Store.YES);
    doc.add(field);

    int chapter = searchResult.getChapter();
    field = new IntField(FIELD_CHAPTER, chapter, Store.YES);
    doc.add(field);

    String bookName = searchResult.getBookName();
    field = new StringField(FIELD_BOOK_NAME, bookName, Store.YES);
    doc.add(field);

    String testament = searchResult.getTestament();
    field = new StringField(FIELD_TESTAMENT, testament, Store.YES);
    doc.add(field);

    // toString returns null only for a null list. An empty list gives "", which is still added as
    // a field.
    String str = toString(searchResult.getBlockIdList());
    if (str != null) {
      // Block ids are indexed as space-separated tokens and not stored.
      field = new TextField(FIELD_BLOCK_IDS, str, Store.NO);
      doc.add(field);
    }

    // The count is stored on its own and comes from getBlockIdCount, not from the list size, so it
    // is read back even though the ids are not.
    int blockCount = searchResult.getBlockIdCount();
    field = new IntField(FIELD_BLOCK_ID_COUNT, blockCount, Store.YES);
    doc.add(field);

    return doc;

  }

  /**
   * Joins the ids with single spaces in list order, so [5, 9, 14] gives "5 9 14", and each id
   * becomes its own token in the TextField.
   */
  private String toString(List<Long> list) {

    if (list == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();

    for (long refId : list) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append(refId);
    }

    return sb.toString();

  }

  public JnBibleSearchResult toSearchResult(Document doc) {

    JnBibleSearchResult item = new JnBibleSearchResult();

    super.loadSearchResult(item, doc);

    // Stored int fields come back as strings and are parsed with JnNumberUtil.
    String str = doc.get(FIELD_BOOK_ID);
    int value = JnNumberUtil.getIntegerValue(str);
    item.setBookId(value);

    str = doc.get(FIELD_CHAPTER_ID);
    value = JnNumberUtil.getIntegerValue(str);
    item.setChapterId(value);

    str = doc.get(FIELD_CHAPTER_NUM);
    value = JnNumberUtil.getIntegerValue(str);
    item.setChapterNum(value);

    str = doc.get(FIELD_CHAPTER);
    value = JnNumberUtil.getIntegerValue(str);
    item.setChapter(value);

    String bookName = doc.get(FIELD_BOOK_NAME);
    item.setBookName(bookName);

    String testament = doc.get(FIELD_TESTAMENT);
    item.setTestament(testament);

    str = doc.get(FIELD_BLOCK_ID_COUNT);
    value = JnNumberUtil.getIntegerValue(str);
    item.setBlockIdCount(value);

    // getValues returns every stored value of the repeated field. addVerseId drops repeats, so the
    // restored list keeps first-seen order.
    String[] values = doc.getValues(FIELD_VERSE_ID);
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        value = JnNumberUtil.getIntegerValue(values[i]);
        item.addVerseId(value);
      }
    }

    values = doc.getValues(FIELD_VERSE);
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        value = JnNumberUtil.getIntegerValue(values[i]);
        item.addVerse(value);
      }
    }

    // The blockIds are not transferred from the document.

    return item;

  }

  /**
   * Ids above 39 are "NT" and all others, including 0 and negatives, are "OT": 39 gives "OT" and
   * 40 gives "NT".
   */
  public static String getTestament(int bookId) {
    return (bookId > NUM_OT_BOOKS) ? SECTION_NEW_TESTAMENT : SECTION_OLD_TESTAMENT;

  }


}
