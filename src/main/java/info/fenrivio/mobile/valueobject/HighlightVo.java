/*
 * Holds a highlight's infobase code and color index as mutable fields with plain accessors;
 * colorIndex is 0 until set.
 */
package info.fenrivio.mobile.valueobject;

public class HighlightVo extends ValueObject {
	private String infobaseCode;
	
	/**
	 * No range check is made, so any int is stored as given.
	 */
	private int colorIndex;

	// Constructor
	public HighlightVo() {
		
	}
	
	// Methods
	public String getInfobaseCode() {
		return infobaseCode;
	}

	public void setInfobaseCode(String infobaseCode) {
		this.infobaseCode = infobaseCode;
	}
	
	public int getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}
}
