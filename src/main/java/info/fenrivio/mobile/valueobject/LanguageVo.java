/*
 * Holds one language's code, its foreign and English names, a right-to-left flag and an active
 * flag, with the id from ValueObject; the class only stores these values and applies none of them.
 */
package info.fenrivio.mobile.valueobject;

/**
 * A language the update server offers infobases in.
 */
public class LanguageVo extends ValueObject {
	private String code;

	private String foreignName;

	private String englishName;

	private boolean rightToLeft;

	private boolean active;

	// Methods
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getForeignName() {
		return foreignName;
	}

	public void setForeignName(String foreignName) {
		this.foreignName = foreignName;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	/**
	 * Only reports the stored flag; nothing in this class sets text direction.
	 */
	public boolean isRightToLeft() {
		return rightToLeft;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
