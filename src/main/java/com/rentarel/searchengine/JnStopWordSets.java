package com.rentarel.searchengine;

import java.util.List;
import java.util.Vector;

import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;

public class JnStopWordSets {

  public static final CharArraySet NO_STOP_WORDS_SET;

  static {
    List<String> stopWords = new Vector<String>();
    // The list is empty, so analyzers given this set remove no words. The set cannot be modified.
    final CharArraySet wordSet = new CharArraySet(Version.LUCENE_47, stopWords.size(), false);
    wordSet.addAll(stopWords);
    NO_STOP_WORDS_SET = CharArraySet.unmodifiableSet(wordSet);
  }

  private JnStopWordSets() {
    ;
  }

}
