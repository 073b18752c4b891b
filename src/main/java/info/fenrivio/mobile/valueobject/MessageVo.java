package info.fenrivio.mobile.valueobject;

/**
 * One message of a message infobase, as listed in the message navigator.
 */
public class MessageVo extends ValueObject {
	private String languageCode;

	private long messageId;

	private String refNum;

	private String title;

	private String location;

	/**
	 * The refNum with its letter suffix turned into a sortable number; see MessageInfobase.
	 */
	private String chronological;

	// Methods
	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getChronological() {
		return chronological;
	}

	public void setChronological(String chronological) {
		this.chronological = chronological;
	}
}
