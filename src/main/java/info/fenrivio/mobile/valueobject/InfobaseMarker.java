/*
 * Records a position given by infobase code, document id, block number and offset within that
 * block, and lets Android pass it between components as a Parcelable. The Parcel constructor,
 * reached through CREATOR, reads the fields in exactly the order writeToParcel writes them:
 * string, long, int, int.
 */
package info.fenrivio.mobile.valueobject;

import android.os.Parcel;
import android.os.Parcelable;

public class InfobaseMarker implements Parcelable {
	private String infobaseCode;
	
	private long docId;
	
	private int blockNum;
	
	private int blockOffset;
		
	// Constructor
	public InfobaseMarker() {
	}
	
	public InfobaseMarker(String infobaseCode, long docId, int blockNum, int blockOffset) {
		this.infobaseCode = infobaseCode;
		this.docId = docId;
		this.blockNum = blockNum;
		this.blockOffset = blockOffset;		
	}
	
	/**
	 * Reads must mirror writeToParcel in both order and type; reordering either side would shift
	 * every later field and corrupt the marker.
	 */
	public InfobaseMarker(Parcel src) {
		this.infobaseCode = src.readString();
		this.docId = src.readLong();
		this.blockNum = src.readInt();
		this.blockOffset = src.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.infobaseCode);
		dest.writeLong(this.docId);
		dest.writeInt(this.blockNum);
		dest.writeInt(this.blockOffset);
	}
	
	/**
	 * Android looks up this public static field named CREATOR to rebuild instances, so unparceling
	 * fails without it.
	 */
	public final static Parcelable.Creator<InfobaseMarker> CREATOR = new InfobaseMarkerCreator();

	static final class InfobaseMarkerCreator implements Parcelable.Creator<InfobaseMarker> {    
	    @Override
	    public final InfobaseMarker createFromParcel(Parcel src) {
			return new InfobaseMarker(src);
	    }
	    @Override
	    public final InfobaseMarker[] newArray(int size) {
	    	return new InfobaseMarker[size];
	    }
	    
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}
	
	// Methods
	public String getInfobaseCode() {
		return infobaseCode;
	}

	public void setInfobaseCode(String infobaseCode) {
		this.infobaseCode = infobaseCode;
	}

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	public int getBlockNum() {
		return blockNum;
	}

	public void setBlockNum(int blockNum) {
		this.blockNum = blockNum;
	}

	public int getBlockOffset() {
		return blockOffset;
	}

	public void setBlockOffset(int blockOffset) {
		this.blockOffset = blockOffset;
	}
}
