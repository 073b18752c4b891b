/*
 * Consumes the back press, so the superclass handler never runs.
 */
package info.fenrivio.mobile.activities;

public class MainActivity extends InfobaseActivity {

	@Override
	public void onBackPressed() {

		// Ignore
	}
}
