package info.fenrivio.mobile.valueobject;

/**
 * Base of the stored value objects. An id of 0 means the object is not stored yet.
 */
public class ValueObject {
	private long id;

	// Methods
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
