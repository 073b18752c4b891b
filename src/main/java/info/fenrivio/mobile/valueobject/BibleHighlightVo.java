package info.fenrivio.mobile.valueobject;

/**
 * A highlight colour on one verse, keyed by the chapter id and the verse number.
 */
public class BibleHighlightVo extends HighlightVo {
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
