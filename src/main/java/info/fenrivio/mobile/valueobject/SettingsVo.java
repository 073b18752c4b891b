/*
 * Holds a single quiet-mode flag, false until set, with a plain getter and setter.
 */
package info.fenrivio.mobile.valueobject;

public class SettingsVo extends ValueObject {
	private boolean quietMode;

	// Methods
	public boolean isQuietMode() {
		return quietMode;
	}

	public void setQuietMode(boolean quietMode) {
		this.quietMode = quietMode;
	}
}
