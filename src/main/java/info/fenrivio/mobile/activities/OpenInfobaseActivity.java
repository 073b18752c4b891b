/*
 * Lists the available infobases in an expandable list. Picking one either returns its code to the
 * caller through setResult, or, when its status is NEW, offers to download it through the
 * InfobaseInstaller service. Install progress arrives as local broadcasts, which onInstallNotice
 * turns into a horizontal ProgressDialog held in barProgressDialog and configured according to
 * progressFirstTimePass. The infobase under installation is kept in saved state, and
 * isInstallerRunning decides whether a recreated or resumed activity rebuilds the dialog and
 * listens again. The refresh menu item runs RefreshInfobasesTask off the main thread, and three
 * presses within a second also export and share a zipped logcat dump.
 */
package info.fenrivio.mobile.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.services.InfobaseInstaller;
import info.fenrivio.mobile.util.HubResources;
import info.fenrivio.mobile.util.InfobaseAvailabilityStatus;
import info.fenrivio.mobile.util.ZipFile;
import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;

/**
 * A {@link OpenInfobaseActivity} activity that displays a list of available infobases.
 *
 */
public class OpenInfobaseActivity extends Activity implements DialogInterface.OnCancelListener,
        InfobaseManager.InfobaseListAdapterListener {


	private ExpandableListView listView;

	private InfobaseManager.InfobaseListAdapter infobaseAdapter;

	private String mFragmentTag;

	/**
	 * Keeps a second RefreshInfobasesTask from starting while one runs; onPostExecute clears it.
	 */
	private boolean infobaseRefreshInProgress;
	/**
	 * When true, the next install broadcast sets the dialog's message, maximum and number formats
	 * before setting progress; it is set when the dialog is built and on restart, and cleared
	 * after that broadcast.
	 */
	private boolean progressFirstTimePass;
	private ProgressDialog barProgressDialog;
	/**
	 * The infobase being installed, saved in the instance state so that a recreated activity can
	 * rebuild the progress dialog while the installer service still runs.
	 */
	AvailableInfobaseVo availableInfobaseVo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme_Dark);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_open_infobase);

		View progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		// Saved state takes precedence over the launching intent, so a recreated activity keeps
		// both its tag and the infobase under installation.
		if (savedInstanceState != null) {
			mFragmentTag = savedInstanceState.getString("fragmentTag");
			availableInfobaseVo = savedInstanceState.getParcelable("availableInfobaseVo");
		} else if (extras != null) {
			mFragmentTag = extras.getString("fragmentTag");
		} else
			mFragmentTag = null;

		createInfobasesView();

	}

	private void createInfobasesView() {
		// Create Infobases adapter
		infobaseAdapter = InfobaseManager.getInstance(this).newInfobaseListAdapter(this, this);

		listView = findViewById(R.id.listView);
		listView.setAdapter(infobaseAdapter);
		listView.setVisibility(View.VISIBLE);
		// The first group is expanded only when the adapter reports recently used entries; the
		// refresh task repeats this check after reloading.
		if (infobaseAdapter.containsRecentlyUsed()) {
			listView.expandGroup(0);
		}

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				AvailableInfobaseVo infobaseVo = infobaseAdapter.getChild(groupPosition, childPosition);
				openInfobaseHandler(infobaseVo);
				// Returning true marks the click as handled.
				return true;
			}
		});

		// After recreation during a running install the dialog is rebuilt here, and updates reach
		// it once onResume registers the receiver.
		if(isInstallerRunning() && availableInfobaseVo != null) {
			initInstallerDialogBox(availableInfobaseVo);
			Log.d("dlh", "initDialogBox()");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fragmentTag", mFragmentTag);
		outState.putParcelable("availableInfobaseVo", availableInfobaseVo);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Makes the next broadcast reapply the message, maximum and formats, since broadcasts sent
		// while the activity was stopped were not applied.
		progressFirstTimePass = true;
		infobaseAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();
		infobaseAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the installer stopped while the activity was away, any leftover dialog is dismissed.
		// If it is still running, listening resumes.
		if(!isInstallerRunning()) {
			if(barProgressDialog != null) {
				barProgressDialog.dismiss();
				barProgressDialog = null;
			}
		} else
			registerInstallReceiver();

		// Reloads the list on every resume, so it reflects installs that finished while the
		// activity was away.
		infobaseAdapter.reloadInfobases();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterInstallReceiver();
		// Detaches the activity so the dialog no longer calls back into it after destruction, and
		// closes the dialog's window with it.
		if (barProgressDialog != null) {
			barProgressDialog.setOnCancelListener(null);
			barProgressDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_open_infobase, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A press during a running refresh starts no new task, but it still counts toward the
			// log-export gesture below.
			if (!infobaseRefreshInProgress) {
				infobaseRefreshInProgress = true;
				Toast.makeText(this, getResources().getString(R.string.infobase_refresh_starting), Toast.LENGTH_SHORT)
						.show();
				new RefreshInfobasesTask().execute(this);
			}
			checkExportPressCount();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Non-null while a one-second counting window is open, and for three more seconds after an
	 * export, so that further presses start neither a new window nor a new export.
	 */
	Handler onExportHandler = null;
	int exportPressCount = 0;

	// Three refresh presses within a second export the log file
	private void checkExportPressCount() {
		// Example: presses at 0, 300 and 700 ms leave the count at 3 when the check runs at 1000
		// ms, so the log is exported; with only two presses the handler is just reset.
		exportPressCount += 1;

		if (onExportHandler == null) {	// first press of a new sequence
			// Overrides the increment above, discarding any count left over from an earlier
			// window.
			exportPressCount = 1;
			onExportHandler = new Handler();
			onExportHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (exportPressCount >= 3) {
						exportLogFile();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								onExportHandler = null;
							}
						}, 3000);
					} else {
						onExportHandler = null;
					}
				}
			}, 1000);
		}
	}

	private void exportLogFile() {
		File logDir = HubResources.getInstance().getLogsFolder(this);
		final File logFile = new File(logDir, "logcat.txt");
		final File zipFile = new File(logDir, "logcat.zip");

		// The URI is derived from the path before the zip exists; the authority must match a
		// FileProvider declared for the app.
		final Uri contentUri = FileProvider.getUriForFile(this, "info.fenrivio.mobile.fileprovider", zipFile);

		try {
			// -d dumps the current log buffer and exits, -v time prefixes each entry with its
			// time, and -f writes the output to the given file.
			String[] logCommand = {"logcat", "-d", "-v", "time", "-f", logFile.getAbsolutePath()};
			Runtime.getRuntime().exec(logCommand);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Compress the log file and then share it
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ZipFile.zipFile(logFile, zipFile);
				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				sendIntent.setType("application/zip");
				startActivity(Intent.createChooser(sendIntent, "Send this to..."));
			}
		}, 1200);

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel();
	}

	/**
	 * Calls the installer's static cancel; the activity keeps no reference to the service
	 * instance.
	 */
	public void cancel() {
		InfobaseInstaller.cancel();
	}

	private void openInfobaseHandler(final AvailableInfobaseVo infobaseVo) {
		// Any status other than NEW counts as installed: the code and tag go back to the caller
		// and the activity closes.
		if (infobaseVo.getStatus() != InfobaseAvailabilityStatus.NEW) {
			Intent intent = new Intent();
			intent.putExtra("fragmentTag", mFragmentTag);
			intent.putExtra("infobaseCode", infobaseVo.getCode());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.download_infobase_title);
			builder.setMessage(R.string.download_infobase_prompt);
			builder.setPositiveButton(R.string.download_infobase_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onClickDownloadButton(infobaseVo);
				}
			});
			builder.setNegativeButton(R.string.download_infobase_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void onClickDownloadButton(AvailableInfobaseVo infobaseVo) {
		// Example: a minimum version of 12 against app version 11 shows only the update notice,
		// and nothing is downloaded.
		if(infobaseVo.getMinAppVersion() > HubResources.getInstance().appVersionNumber(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.new_update_available_message)
					.setTitle(R.string.new_update_available_title);
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			initInfobaseInstaller(infobaseVo);
		}
	}

	private void initInfobaseInstaller(AvailableInfobaseVo avInfobaseVo) {
		// Stored before the dialog and the service start, so that onSaveInstanceState can keep it
		// if the activity is recreated mid-install.
		availableInfobaseVo = avInfobaseVo;
		initInstallerDialogBox(avInfobaseVo);

		Intent installerService = new Intent(this, InfobaseInstaller.class);
		installerService.putExtra("downloadUrl", HubResources.getInstance().getInfobaseUrl(this, avInfobaseVo));
		installerService.putExtra("availableInfobaseVo", availableInfobaseVo);
		// The receiver is registered before startService so that the first progress broadcast is
		// not missed.
		registerInstallReceiver();
		startService(installerService);
	}

	private void initInstallerDialogBox(AvailableInfobaseVo avInfobaseVo) {
		barProgressDialog = new ProgressDialog(this);
		barProgressDialog.setTitle(avInfobaseVo.getName());
		barProgressDialog.setMessage("");
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		barProgressDialog.setProgress(0);
		// The maximum of 1 and the hidden number and percent text last until the first broadcast
		// supplies the real total in KB.
		barProgressDialog.setMax(1);
		barProgressDialog.setProgressNumberFormat(null);
		barProgressDialog.setProgressPercentFormat(null);
		barProgressDialog.show();
		// Cancelling the dialog, for example with the back key, reaches onCancel, which stops the
		// installer.
		barProgressDialog.setOnCancelListener(this);
		progressFirstTimePass = true;
	}


	private class RefreshInfobasesTask extends AsyncTask<Context, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {

			// Runs off the main thread; IOException and SQLException are logged and become a false
			// result.
			try {
				InfobaseManager.getInstance(OpenInfobaseActivity.this).refreshAvailableInfobases();
				return true;
			} catch (IOException e) {
				Log.e("#doInBackground", e.getMessage(), e);
			} catch (SQLException e) {
				Log.e("#doInBackground", e.getMessage(), e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, so the adapter and the list can be updated here.
			if (result) {
				infobaseAdapter.reloadInfobases();
				if (infobaseAdapter.containsRecentlyUsed()) {
					listView.expandGroup(0);
				}
				Toast.makeText(OpenInfobaseActivity.this, getResources().getString(R.string.infobase_refresh_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast
						.makeText(OpenInfobaseActivity.this, getResources().getString(R.string.infobase_refresh_failed),
								Toast.LENGTH_LONG)
						.show();
			}

			// Cleared on both success and failure, so the menu can start another refresh.
			infobaseRefreshInProgress = false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

	}

	private BroadcastReceiver onInstallNotice = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Bundle returns false or 0 for missing keys, so a broadcast without progress counts
			// as progress 0.
			boolean isCanceled = bundle.getBoolean("cancelled");
			boolean isInstalling = bundle.getBoolean("installing");
			boolean isCompleted = bundle.getBoolean("completed");
			boolean isError = bundle.getBoolean("error");
			int progress = bundle.getInt("progress");

			// Broadcasts that arrive after the dialog has been dismissed are ignored.
			if (barProgressDialog == null) {
				return;
			}

			// Reconfigures on the first broadcast after the dialog is built or the activity
			// restarts, and whenever progress is 0, choosing the downloading or installing message
			// from the flag.
			if (progressFirstTimePass || progress == 0) {
				int progressMessage = isInstalling ? R.string.progress_message_installing : R.string.progress_message_downloading;
				barProgressDialog.setMessage(getResources().getString(progressMessage));
				// Example: a totalSize of 2,097,152 bytes gives a maximum of 2048 KB.
				barProgressDialog.setMax(bundle.getInt("totalSize") / 1024);
				barProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
				barProgressDialog.setProgressNumberFormat("%1d/%2d KB");
				progressFirstTimePass = false;
			}

			// progress is reported in bytes and shown in KB
			barProgressDialog.setProgress(progress / 1024);

			// Any final flag stops listening and closes the dialog; completion reloads the list,
			// an error shows a message, and cancellation closes without either.
			if (isCompleted || isCanceled || isError) {
				unregisterInstallReceiver();
				barProgressDialog.dismiss();
				barProgressDialog = null;
				if (isCompleted) {
					infobaseAdapter.reloadInfobases();
				}
				else if(isError) {
					showError(isInstalling ? R.string.error_installing_infobase : R.string.error_downloading_infobase);
				}
			}
		}
	};

	private void registerInstallReceiver() {
		IntentFilter installNoticeFilter = new IntentFilter(InfobaseInstaller.ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(onInstallNotice, installNoticeFilter);
	}

	private void unregisterInstallReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onInstallNotice);
	}

	/**
	 * Compares each running service's class name with InfobaseInstaller's and returns false when
	 * none matches.
	 */
	private boolean isInstallerRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String className = InfobaseInstaller.class.getName();
		for(ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if(info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	private void showError(int errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage(errorMessage);
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
