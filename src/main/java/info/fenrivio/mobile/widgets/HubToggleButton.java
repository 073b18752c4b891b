/*
 * CompoundButton subclass offering only the Context constructor and adding no behavior of its own.
 */
package info.fenrivio.mobile.widgets;

import android.content.Context;
import android.widget.CompoundButton;

public class HubToggleButton extends CompoundButton {
	// Constructor
	public HubToggleButton(Context context) {
		super(context);
	}

}
