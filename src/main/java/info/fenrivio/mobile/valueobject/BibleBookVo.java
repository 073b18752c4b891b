package info.fenrivio.mobile.valueobject;

/**
 * A book of a Bible infobase, with its name in the infobase's language.
 */
public class BibleBookVo extends ValueObject {
	private String languageCode;

	private int bookId;

	private String name;

	// Methods
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
