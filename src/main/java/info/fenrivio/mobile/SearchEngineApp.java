/*
 * Application subclass that adds no startup work beyond the platform's own onCreate.
 */
package info.fenrivio.mobile;

import android.app.Application;

public class SearchEngineApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
