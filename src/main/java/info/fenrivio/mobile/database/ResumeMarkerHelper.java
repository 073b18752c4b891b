package info.fenrivio.mobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ResumeMarker データベースヘルパークラス
 */

public class ResumeMarkerHelper extends SQLiteOpenHelper {

	//データーベースバージョン
	public static final int DATABASE_VERSION = 1;

	private Context context;
	private static ResumeMarkerHelper instance = null;

	/**
	 * The first caller's application context is kept for the lifetime of the process. Later
	 * contexts are ignored.
	 */
	public static synchronized ResumeMarkerHelper getHelper(Context context) {

		if (instance == null) {
			instance = new ResumeMarkerHelper(context);
			// Assigned after construction. This still works because SQLiteOpenHelper calls
			// onCreate only on the first database open, not in the constructor.
			instance.context = context.getApplicationContext();
		}

		return instance;
	}

	/**
	 * コンストラクター
	 *
	 * @param context
	 */
	public ResumeMarkerHelper(Context context) {

		// The application context is used so the singleton does not hold on to an activity.
		super(context.getApplicationContext(), "ResumeMarker", null, DATABASE_VERSION);
	}

	/**
	 * テーブルを作成する。
	 *
	 * @param db SQLiteDatabase
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both marker tables live in the single "ResumeMarker" database file.
		new InfobaseMarkerProvider(context).onCreate(db);
		new StartupMarkerProvider(context).onCreate(db);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}


	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
