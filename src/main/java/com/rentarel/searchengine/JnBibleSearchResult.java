/*
 * Holds one Bible search hit: its verses, book, chapter and testament, a highlight color index and
 * related block ids. The verse, verse id and block id lists keep the order of insertion and drop
 * repeats. getVerseId and getFirstVerse report the first entry of their list, or 0 when it is
 * empty.
 */
package com.rentarel.searchengine;

import java.util.ArrayList;
import java.util.List;

public class JnBibleSearchResult extends JnSearchResult {

  /**
   * getVerseId reports the first id added here.
   */
  private List<Integer> verseIdList = new ArrayList<Integer>();
  private List<Integer> verseList = new ArrayList<Integer>();
  private int bookId;
  private int chapterId;
  private int chapterNum;
  private int chapter;
  private String bookName;
  private String testament;
  /**
   * BibleHelper neither writes nor reads this value, so it is not kept in the index.
   */
  private int highlightColorIndex;

  private List<Long> blockIdList = new ArrayList<Long>();

  /**
   * Set on its own and not derived from blockIdList.
   */
  private int blockIdCount;

  public int getVerseId() {
    return verseIdList.size() != 0 ? verseIdList.get(0) : 0;
  }

  public void addVerseId(int verseId) {
    // contains scans the whole list, so adding n distinct ids takes time that grows with n
    // squared.
    if (!verseIdList.contains(verseId)) {
      verseIdList.add(verseId);
    }
  }

  /**
   * Returns the live list, so a caller's changes alter this result.
   */
  public List<Integer> verseIds() {
    return verseIdList;
  }

  public void addVerse(int verse) {
    if (!verseList.contains(verse)) {
      verseList.add(verse);
    }
  }

  public List<Integer> verses() {
    return verseList;
  }

  public int getBookId() {
    return bookId;
  }

  public void setBookId(int bookId) {
    this.bookId = bookId;
  }

  public int getChapterId() {
    return chapterId;
  }

  public void setChapterId(int chapterId) {
    this.chapterId = chapterId;
  }

  public int getChapterNum() {
    return chapterNum;
  }

  public void setChapterNum(int chNum) {
    this.chapterNum = chNum;
  }

  public int getChapter() {
    return chapter;
  }

  public void setChapter(int ch) {
    this.chapter = ch;
  }

  public int getFirstVerse() {
    return (verseList.size() > 0) ? verseList.get(0) : 0;
  }

  public String getBookName() {
    return bookName;
  }

  public void setBookName(String bookName) {
    this.bookName = bookName;
  }

  public String getTestament() {
    return testament;
  }

  public void setTestament(String testament) {
    this.testament = testament;
  }

  public int getHighlightColorIndex() {
    return highlightColorIndex;
  }

  public void setHighlightColorIndex(int highlightColorIndex) {
    this.highlightColorIndex = highlightColorIndex;
  }

  public List<Long> getBlockIdList() {
    return blockIdList;
  }

  public void addBlockId(long blockId) {
    if (!blockIdList.contains(blockId)) {
      blockIdList.add(blockId);
    }
  }

  /**
   * A null list is ignored, and each id goes through addBlockId, so repeats are dropped.
   */
  public void addBlockIdList(List<Long> list) {
    if (list != null) {
      for (long blockId : list) {
        addBlockId(blockId);
      }
    }
  }

  public int getBlockIdCount() {
    return blockIdCount;
  }

  public void setBlockIdCount(int blockIdCount) {
    this.blockIdCount = blockIdCount;
  }

}
