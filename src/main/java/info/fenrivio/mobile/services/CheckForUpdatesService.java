package info.fenrivio.mobile.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Intent;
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
    public static final long ELAPSED_TIME = AlarmManager.INTERVAL_HOUR;   // one hour

    public CheckForUpdatesService() {
        super("CheckForUpdatesService");
    }

    /**
     * Runs on the service's own worker thread, where network access is allowed; a device refuses
     * it on the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        InfobaseManager infobaseManager = new InfobaseManager(getApplicationContext());
        try {
            infobaseManager.refreshAvailableInfobases();
        } catch (Exception e) {
            Log.e("CheckForUpdatesService", e.getMessage(), e);
        }
    }

}
