/*
 * Infobase value object with type code "M" that reports its title count as its message count.
 */
package info.fenrivio.mobile.valueobject;

public class MessageInfobaseVo extends InfobaseVo {
	public static final String INFOBASE_TYPE = "M";
	
	// Methods
	public int getMessageCount() {
		return getTitleCount();
	}

	@Override
	public String getType() {
		return INFOBASE_TYPE;
	}

}
