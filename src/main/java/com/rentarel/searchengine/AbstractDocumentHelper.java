package com.rentarel.searchengine;

import com.rentarel.searchengine.util.JnNumberUtil;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

public abstract class AbstractDocumentHelper <T extends JnSearchResult> {

  public static final String FIELD_PRIMARY_KEY = "primaryKey";
  public static final String FIELD_REFERENCE = "reference";
  public static final String FIELD_CONTENT = "content";

  protected abstract Document toDocument(T searchResult);
  protected abstract T toSearchResult(Document doc);

  protected void loadDocument(Document doc, T searchResult) {

    // A LongField is indexed numerically and stored, so loadSearchResult can read it back as a
    // string and parse it.
    Field field = new LongField(FIELD_PRIMARY_KEY, searchResult.getPrimaryId(), Store.YES);
    doc.add(field);

    // A null reference or content is stored as "", so it comes back as "" rather than null.
    String reference = testForNull(searchResult.getReference());
    // A StringField is one untokenized term, so a reference matches only as a whole exact value.
    field = new StringField(FIELD_REFERENCE, reference, Store.YES);
    doc.add(field);

    String content = testForNull(searchResult.getContent());

    // A TextField is tokenized by the analyzer, so the content can be searched word by word.
    Field textField = new TextField(FIELD_CONTENT, content, Store.YES);
    doc.add(textField);

  }

  protected void loadSearchResult(T searchResult, Document doc) {

    long primaryKey = JnNumberUtil.getLongValue(doc.get(FIELD_PRIMARY_KEY));
    searchResult.setPrimaryId(primaryKey);

    String str = doc.get(FIELD_REFERENCE);
    searchResult.setReference(str);

    str = doc.get(FIELD_CONTENT);
    searchResult.setContent(str);

  }

  protected String testForNull(String str) {
    if (str == null) {
      return "";
    }
    return str;
  }

}
