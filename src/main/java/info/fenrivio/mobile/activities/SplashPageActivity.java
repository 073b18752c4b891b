/*
 * Shows the splash screen with the version name while a background task prepares the app. The task
 * cleans the temp folder, initializes Bible resources, refreshes the available infobases and
 * rebuilds them from existing data. When it finishes, the startup marker is read from the
 * database, and 500 ms later MainActivity starts with that marker as an extra and this activity
 * finishes. Errors in the infobase steps and the marker load are only logged, so startup goes on
 * and the marker passed on may be null.
 */
package info.fenrivio.mobile.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import info.fenrivio.mobile.BuildConfig;
import info.fenrivio.mobile.R;
import info.fenrivio.mobile.database.StartupMarkerProvider;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.services.CheckForUpdatesService;
import info.fenrivio.mobile.util.BibleResources;
import info.fenrivio.mobile.util.HubResources;
import info.fenrivio.mobile.valueobject.StartupMarker;

public class SplashPageActivity extends Activity
{
	/**
	 * Assigned in onLoadServicesComplete before the close runnable is posted, so the runnable
	 * passes on whatever was loaded, or null.
	 */
	private StartupMarker startupMarker;
	private Runnable mCloseSplashPageRunnable = new Runnable()
	{
	    public void run() 
	    {
	    	Intent intent = new Intent(SplashPageActivity.this, MainActivity.class);
            intent.putExtra("startupMarker", startupMarker);
            startActivity(intent);
            // Finishing removes the splash page from the back stack, so Back from MainActivity
            // does not return here.
            finish();
	    }
	};

	/**
	 * Task to load services to prepare the app for use.
	 */
    private class LoadServicesTask extends AsyncTask<Context, Integer, Integer> 
    {
		/**
		 * Perform tasks in the background.
		 */
        @Override
        protected Integer doInBackground(Context... params)
        {
        	Context context = params[0];
        	
        	HubResources.getInstance().cleanTempFolder(context);
        	BibleResources.getInstance().init(context);
        	
	        // Each infobase step has its own try block, so the rebuild from existing data still
	        // runs if the refresh throws.
	        try
			{
				InfobaseManager.getInstance(SplashPageActivity.this).refreshAvailableInfobases();
			}
			catch (Exception e)
			{
				Log.e("SplashPageActivity", e.getMessage(), e);
			}
			
	    	try
	    	{
		        InfobaseManager.getInstance(SplashPageActivity.this).createAvailableInfobasesFromExisting();
			} 
	    	catch (SQLException e)
			{
				Log.e("SplashPageActivity", e.getMessage(), e);
			}

            return 0;
        }

    	/*
    	 * Progress updates are not displayed.
    	 */
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
        }
        
    	/*
    	 * This method does any follow-on processing when the background task ends.
    	 */
        @Override
        protected void onPostExecute(Integer result) 
        {
            onLoadServicesComplete();
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		// Window features must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_page);
        
        ((TextView)findViewById(R.id.version_name)).setText(BuildConfig.VERSION_NAME);
        
        new LoadServicesTask().execute(getApplicationContext());
	}
	
	/*
	 * Fetch the startup marker from the database.
	 */
	private StartupMarker fetchStartupMarker() 
	{
		StartupMarkerProvider startupMarkerProvider;
		StartupMarker startupMarker = null;
		try 
		{
			startupMarkerProvider = new StartupMarkerProvider(this);
			startupMarker = startupMarkerProvider.load();
		} 
		catch (SQLException e) 
		{
			// On a database error the marker stays null.
			Log.e("SplashPageActivity", e.getMessage());
		}
		return startupMarker;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// schedule an hourly check for updates
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, 
				new Intent(this, CheckForUpdatesService.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager)this.getSystemService(ALARM_SERVICE);
		// Cancelling the matching pending intent first means repeated resumes leave only one
		// repeating alarm. The first check fires one hour from now, and ELAPSED_REALTIME alarms do
		// not wake the device.
		alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 
                AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);

	}
	
	/*
	 * Fetch the startup marker and close the splash page after a short delay.
	 */
	private void onLoadServicesComplete() 
	{
        startupMarker = fetchStartupMarker();

		// onPostExecute runs on the main thread, so this Handler is bound to the main looper and
		// the close runnable runs there.
		new Handler().postDelayed(mCloseSplashPageRunnable, 500);
	}
}
