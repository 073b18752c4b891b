/*
 * Carries a main and a parallel infobase code so they can be handed between Android components as
 * a Parcelable. writeToParcel writes the two strings main first, then parallel, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package info.fenrivio.mobile.valueobject;

import android.os.Parcel;
import android.os.Parcelable;

public class StartupMarker implements Parcelable {
	private String mainInfobaseCode;
	
	private String parallelInfobaseCode;
	
	// Constructor
	public StartupMarker() {
		
	}
	
	public StartupMarker(String mainInfobaseCode, String parallelInfobaseCode) {
		this.mainInfobaseCode = mainInfobaseCode;
		this.parallelInfobaseCode = parallelInfobaseCode;
	}
	
	/**
	 * If this read order did not match writeToParcel, the main and parallel codes would come back
	 * swapped.
	 */
	public StartupMarker(Parcel src) {
		this.mainInfobaseCode = src.readString();
		this.parallelInfobaseCode = src.readString();
	}
	
	// Methods
	public String getMainInfobaseCode() {
		return mainInfobaseCode;
	}

	public void setMainInfobaseCode(String mainInfobaseCode) {
		this.mainInfobaseCode = mainInfobaseCode;
	}

	public String getParallelInfobaseCode() {
		return parallelInfobaseCode;
	}

	public void setParallelInfobaseCode(String parallelInfobaseCode) {
		this.parallelInfobaseCode = parallelInfobaseCode;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mainInfobaseCode);
		dest.writeString(this.parallelInfobaseCode);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are among the parceled contents.
		return 0;
	}
	
	/**
	 * CREATOR must be used to pass the object between Androids. 
	 * For example, in starting new activity
	 */
	public static final Parcelable.Creator<StartupMarker> CREATOR = 
			new StartupMarkerCreator();

	/**
	 * newArray only allocates an array of nulls of the requested size for Android to fill.
	 */
	static final class StartupMarkerCreator implements Parcelable.Creator<StartupMarker> {    
	    @Override
	    public final StartupMarker createFromParcel(Parcel src) {
			return new StartupMarker(src);
	    }
	    @Override
	    public final StartupMarker[] newArray(int size) {
	    	return new StartupMarker[size];
	    }
	    
	}

}
