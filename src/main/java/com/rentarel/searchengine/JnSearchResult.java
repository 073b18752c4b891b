package com.rentarel.searchengine;

/**
 * Base of every search result: the document's primary key, its reference and its text content.
 */
public abstract class JnSearchResult {

  private long primaryId;
  private String reference;
  private String content;

  public long getPrimaryId() {
    return primaryId;
  }

  public void setPrimaryId(long primaryId) {
    this.primaryId = primaryId;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

}
