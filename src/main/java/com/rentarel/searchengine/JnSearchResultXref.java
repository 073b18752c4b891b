/*
 * Pairs a source id with a source index. Both are set only in the constructor and read through
 * getters.
 */
package com.rentarel.searchengine;

public class JnSearchResultXref {

  private long sourceId;
  private long sourceIndex;

  public JnSearchResultXref(long sourceId, long sourceIndex) {
    this.sourceId = sourceId;
    this.sourceIndex = sourceIndex;
  }

  public long getSourceId() {
    return sourceId;
  }

  public long getSourceIndex() {
    return sourceIndex;
  }

}
