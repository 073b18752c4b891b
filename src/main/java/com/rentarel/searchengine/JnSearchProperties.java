/*
 * Carries the inputs and paging state for one query. A caller sets the query or search text,
 * scope, highlight text and page, and reads back the derived values. The start, end and page count
 * are computed from pageNumber, pageSize and recordCount, which the caller must set.
 */
package com.rentarel.searchengine;

import org.apache.lucene.search.Query;

public class JnSearchProperties {

  private Query query;
  private int fragCharSize = 50000;         // the number of characters returned per snippet.
  private int maxNumFragments = 1;    // the number of snippets.
  private String searchText;                // the text used to build the search query
  private JnTextSearchMode searchMode = JnTextSearchMode.ALL_WORDS;

  public static final int MIN_PAGE_SIZE = 50;

  private int pageSize = MIN_PAGE_SIZE; // 50
  private int pageNumber = 1;
  /**
   * Used only by getEndingNum and getPageCount.
   */
  private int recordCount;
  private String highlightSearchText;
  private Query searchScope;
  private String errMsg;

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public int getFragCharSize() {
    return fragCharSize;
  }

  public void setFragCharSize(int fragCharSize) {
    this.fragCharSize = fragCharSize;
  }

  public int getMaxNumFragments() {
    return maxNumFragments;
  }

  public void setMaxNumFragments(int maxNumFragments) {
    this.maxNumFragments = maxNumFragments;
  }

  public void setSearchText(String searchText) {
    this.searchText = searchText;
  }

  public String getSearchText() {
    return searchText;
  }

  public String getHighlightSearchText() {
    return highlightSearchText;
  }

  public void setHighlightSearchText(String highlightSearchText) {
    this.highlightSearchText = highlightSearchText;
  }

  public JnTextSearchMode getSearchMode() {
    return searchMode;
  }

  public void setSearchMode(JnTextSearchMode searchMode) {
    this.searchMode = searchMode;
  }

  public Query getSearchScope() {
    return searchScope;
  }

  public void setSearchScope(Query searchScope) {
    this.searchScope = searchScope;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageNumber() {
    return pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public int getRecordCount() {
    return recordCount;
  }

  public void setRecordCount(int recordCount) {
    this.recordCount = recordCount;
  }

  /**
   * Gives a 1-based position, so page 3 of size 50 starts at 101.
   */
  public int getStartingNum() {
    return ((pageNumber-1) * pageSize) + 1;
  }

  /**
   * Page 3 of size 50 with 120 records ends at min(120, 150), which is 120.
   */
  public int getEndingNum() {
    return Math.min(recordCount, getStartingNum() + pageSize - 1);
  }

  /**
   * Rounds up, so 120 records at 50 per page gives 2 full pages plus 20 left over, 3 in all.
   * pageSize must not be zero here.
   */
  public int getPageCount() {
    int cnt = recordCount / pageSize;
    if (recordCount % pageSize > 0) {
      cnt++;
    }
    return cnt;
  }

  public String getErrMsg() {
    return errMsg;
  }

  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }

  /**
   * A null or empty message both count as no error.
   */
  public boolean hasError() {
    return (errMsg != null && errMsg.length() > 0);
  }

  public void clearError() {
    this.errMsg = null;
  }

}
