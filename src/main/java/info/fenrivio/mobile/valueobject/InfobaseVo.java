/*
 * Holds the stored fields of an infobase as plain properties and leaves getType to each subclass.
 * AvailableInfobaseVo parcels every one of these fields through the getters and setters, after the
 * id and in declaration order.
 */
package info.fenrivio.mobile.valueobject;

/**
 * An infobase as InfobaseDao stores it. Subclasses give the type code.
 */
public abstract class InfobaseVo extends ValueObject {
	private String code;

	private String name;

	private String languageCode;

	private String zipFileName;

	/**
	 * A long, so archive sizes above the int range still fit; it is parcelled with writeLong.
	 */
	private long zipFileSize;

	/**
	 * Parcelled with writeInt, between zipFileSize and titleCount.
	 */
	private int revision;

	/**
	 * Chapters for a Bible, messages for a message infobase.
	 */
	private int titleCount;

	/**
	 * Milliseconds since the epoch; 0 means never opened.
	 */
	private long lastOpened;

	/**
	 * Parcelled by AvailableInfobaseVo as the int 1 or 0.
	 */
	private boolean external;

	/**
	 * Compared against nothing in this class; it is only stored and parcelled here.
	 */
	private int minAppVersion;

	// Methods
	public abstract String getType();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public void setZipFileName(String zipFileName) {
		this.zipFileName = zipFileName;
	}

	public long getZipFileSize() {
		return zipFileSize;
	}

	public void setZipFileSize(long zipFileSize) {
		this.zipFileSize = zipFileSize;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public int getTitleCount() {
		return titleCount;
	}

	public void setTitleCount(int titleCount) {
		this.titleCount = titleCount;
	}

	public long getLastOpened() {
		return lastOpened;
	}

	public void setLastOpened(long lastOpened) {
		this.lastOpened = lastOpened;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	public int getMinAppVersion() {
		return minAppVersion;
	}

	public void setMinAppVersion(int minAppVersion) {
		this.minAppVersion = minAppVersion;
	}
}
