package info.fenrivio.mobile.valueobject;

/**
 * A bookmark on a verse, keyed by the chapter id and the verse number.
 */
public class BibleBookmarkVo extends BookmarkVo {
	private long chapterId;

	private int verseNumber;

	// Methods
	public long getChapterId() {
		return chapterId;
	}

	public void setChapterId(long chapterId) {
		this.chapterId = chapterId;
	}

	public int getVerseNumber() {
		return verseNumber;
	}

	public void setVerseNumber(int verseNumber) {
		this.verseNumber = verseNumber;
	}
}
