package com.rentarel.searchengine;

import org.apache.lucene.analysis.util.CharArraySet;

public class JnStopWordSets {

  // The set is empty, so analyzers given this set remove no words. The set cannot be modified.
  public static final CharArraySet NO_STOP_WORDS_SET = CharArraySet.EMPTY_SET;

  private JnStopWordSets() {
  }

}
