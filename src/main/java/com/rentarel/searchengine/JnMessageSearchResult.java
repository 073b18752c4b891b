package com.rentarel.searchengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Message-specific result: one block of a message. The verse ids a block cites are indexed but not
 * stored, so only verseIdCount comes back from the index; the list is kept apart from the count.
 */
public class JnMessageSearchResult extends JnSearchResult {

  private long blockId;
  private long messageId;
  private int messageNum;
  private int block;
  private String refNum;
  private String title;
  private String oldTitles;
  private String location;
  private String date;
  private List<Integer> verseIdList = new ArrayList<Integer>();
  private int verseIdCount;

  public long getBlockId() {
    return blockId;
  }

  public void setBlockId(long blockId) {
    this.blockId = blockId;
  }

  public long getMessageId() {
    return messageId;
  }

  public void setMessageId(long messageId) {
    this.messageId = messageId;
  }

  public int getMessageNum() {
    return messageNum;
  }

  public void setMessageNum(int messageNum) {
    this.messageNum = messageNum;
  }

  public int getBlock() {
    return block;
  }

  public void setBlock(int block) {
    this.block = block;
  }

  public String getRefNum() {
    return refNum;
  }

  public void setRefNum(String refNum) {
    this.refNum = refNum;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getOldTitles() {
    return oldTitles;
  }

  public void setOldTitles(String oldTitles) {
    this.oldTitles = oldTitles;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  /**
   * Returns the live list, never null.
   */
  public List<Integer> getVerseIdList() {
    return verseIdList;
  }

  public int getVerseIdCount() {
    return verseIdCount;
  }

  public void setVerseIdCount(int verseIdCount) {
    this.verseIdCount = verseIdCount;
  }

}
