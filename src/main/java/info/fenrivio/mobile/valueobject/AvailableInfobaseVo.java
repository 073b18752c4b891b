/*
 * Carries an infobase listing between screens as a Parcelable: the InfobaseVo fields plus a type
 * string, a language name and an availability status. The Parcel constructor and writeToParcel
 * must handle the same fields in the same order, since a parcel stores no field names. CREATOR is
 * what Android calls to rebuild the object from a parcel.
 */
package info.fenrivio.mobile.valueobject;

import android.os.Parcel;
import android.os.Parcelable;

import info.fenrivio.mobile.util.InfobaseAvailabilityStatus;

/**
 * An infobase offered by the update server. It travels in intents and saved state, so every field
 * is parcelled.
 */
public class AvailableInfobaseVo extends InfobaseVo implements Parcelable {
	private String type;

	private String languageName;

	private InfobaseAvailabilityStatus status;

	// Constructor
	public AvailableInfobaseVo() {
	}

	/**
	 * Fields must be read in the order writeToParcel writes them.
	 */
	public AvailableInfobaseVo(Parcel src) {
		// Reads in exactly writeToParcel's order; a field added on one side only would shift every
		// later read onto the wrong value.
		setId(src.readLong());
		setCode(src.readString());
		setName(src.readString());
		setLanguageCode(src.readString());
		setZipFileName(src.readString());
		setZipFileSize(src.readLong());
		setRevision(src.readInt());
		setTitleCount(src.readInt());
		setLastOpened(src.readLong());
		// The boolean travels as an int: 1 reads back as true, anything else as false.
		setExternal(src.readInt() == 1);
		setMinAppVersion(src.readInt());
		this.type = src.readString();
		this.languageName = src.readString();
		this.status = InfobaseAvailabilityStatus.valueOf(src.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeString(getCode());
		dest.writeString(getName());
		dest.writeString(getLanguageCode());
		dest.writeString(getZipFileName());
		dest.writeLong(getZipFileSize());
		dest.writeInt(getRevision());
		dest.writeInt(getTitleCount());
		dest.writeLong(getLastOpened());
		dest.writeInt(isExternal() ? 1 : 0);
		dest.writeInt(getMinAppVersion());
		dest.writeString(type);
		dest.writeString(languageName);
		// A null status is written as -1, so this int slot is never skipped; on reading, valueOf
		// receives that -1.
		dest.writeInt(status == null ? -1 : status.intValue());
	}

	public final static Parcelable.Creator<AvailableInfobaseVo> CREATOR = new Parcelable.Creator<AvailableInfobaseVo>() {
		@Override
		public AvailableInfobaseVo createFromParcel(Parcel src) {
			return new AvailableInfobaseVo(src);
		}

		@Override
		public AvailableInfobaseVo[] newArray(int size) {
			return new AvailableInfobaseVo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	// Methods
	@Override
	public String getType() {
		// Returns the stored field, so the type is whatever was set or parcelled rather than fixed
		// by the class.
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public InfobaseAvailabilityStatus getStatus() {
		return status;
	}

	public void setStatus(InfobaseAvailabilityStatus status) {
		this.status = status;
	}
}
