package info.fenrivio.mobile.util;

/**
 * A place in a Bible: book, chapter and verse, with the number of verses in that chapter. The
 * verse starts at 1, the first verse of the chapter.
 */
public class BiblePosition implements Cloneable {
    private int bookId;
    private int chapter;
    private int verse = 1;
    private int numVerses;

    public BiblePosition() {
    }

    public BiblePosition(int bookId, int chapter, int numVerses) {
        this.bookId = bookId;
        this.chapter = chapter;
        this.numVerses = numVerses;
    }

    @Override
    public BiblePosition clone() {
        try {
            return (BiblePosition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getVerse() {
        return verse;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    public int getNumVerses() {
        return numVerses;
    }
}
