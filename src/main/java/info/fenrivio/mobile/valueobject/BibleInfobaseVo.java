/*
 * Infobase value object whose getType always reports the type code "B".
 */
package info.fenrivio.mobile.valueobject;

public class BibleInfobaseVo extends InfobaseVo {
	public static final String INFOBASE_TYPE = "B";
	
	// Methods	
	@Override
	public String getType() {
		return INFOBASE_TYPE;
	}
}
