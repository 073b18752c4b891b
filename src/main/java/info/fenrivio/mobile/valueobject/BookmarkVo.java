/*
 * Holds a bookmark's infobase code, reference and source text as three mutable strings, each read
 * and written through a plain getter and setter with no checks or defaults.
 */
package info.fenrivio.mobile.valueobject;

public class BookmarkVo extends ValueObject {
	private String infobaseCode;
	
	private String reference;
	
	private String sourceText;

	// Methods
	public String getInfobaseCode() {
		return infobaseCode;
	}

	public void setInfobaseCode(String infobaseCode) {
		this.infobaseCode = infobaseCode;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getSourceText() {
		return sourceText;
	}

	public void setSourceText(String sourceText) {
		this.sourceText = sourceText;
	}
}
