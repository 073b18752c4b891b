package info.fenrivio.mobile.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import info.fenrivio.mobile.infobase.InfobaseManager;

/**
 * The CheckForUpdatesService service refreshes the list of available
 * infobases.
 */
public class CheckForUpdatesService extends IntentService {

    /**
     * 1000 ms * 60 * 60 = 3,600,000 ms.
     */
    public static final long ELAPSED_TIME = 1000 * 60 * 60;   // one hour

    public CheckForUpdatesService() {
        super("CheckForUpdatesService");
    }

    /**
     * The refresh is posted to the main looper, so this method returns at once and the refresh
     * runs later on the UI thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Run on the UI thread
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        InfobaseManager infobaseManager = new InfobaseManager(getApplicationContext());
                        try {
                            infobaseManager.refreshAvailableInfobases();
                        } catch (Exception e) {
                            Log.e("CheckForUpdatesService", e.getMessage(), e);
                        }
                    }
                });
    }

}
