/*
 * Stores a single quiet-mode flag in the settings table of a SQLite database that is also named
 * "settings". find reads the first row by ascending id. When there is no row or the query fails,
 * it falls back to a default with quiet mode on. setQuietMode then inserts a row when the found
 * settings carry id 0, and updates that row otherwise. Each public call opens the database into
 * the shared db field and closes it before returning.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import info.fenrivio.mobile.valueobject.SettingsVo;

/**
 * settingsテーブルDaoクラス
 */
public class SettingsDao {

	// カラム番号：ID
	public static final int COLUMN_INDEX_ID = 0;
	// カラム番号：サイレントモード
	public static final int COLUMN_INDEX_QUIET_MODE = 1;
	// デフォルトのカラム定義
	private static final String DEFAULT_PROJECTION[] = { BaseColumns._ID, "quietMode" };

	private DbHelper mDbHelper;
	/**
	 * Shared by find, create and update; close() closes it but does not clear it.
	 */
	private SQLiteDatabase db;

	/**
	 * Settings Table Helperクラス
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public static final int DATABASE_VERSION = 1;

		public DbHelper(Context context) {
			super(context, "settings", null, DATABASE_VERSION);
		}

		// データベースCreate SQL文作成
		private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + "settings" + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," + "quietMode" + " INTEGER" + " )";

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_ENTRIES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}


	public SettingsDao(Context context) {
		mDbHelper = new DbHelper(context);
	}


	/**
	 * サイレントモードがONかどうかを返します。false:サイレントモードOFF true:サイレントモードON
	 * 
	 * @return boolean
	 */
	public boolean isQuietMode() {
		SettingsVo settings = find();
		// With no stored row this reports true, the default from defaultSettings.
		return settings.isQuietMode();
	}


	/**
	 * サイレントモードを変更する
	 * 
	 * @param quietMode
	 */
	public void setQuietMode(boolean quietMode) {
		SettingsVo settings = find();
		settings.setQuietMode(quietMode);
		try {
			// An id of 0 is taken to mean that no row was found, so a new row is inserted instead
			// of updated.
			if (settings.getId() == 0) {
				create(settings);
			} else {
				update(settings);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close();
		}

	}


	/**
	 * 環境設定を作成する
	 * 
	 * @param settings 環境設定
	 * @throws SQLException
	 */
	private void create(SettingsVo settings) throws SQLException {
		db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("quietMode", settings.isQuietMode());
		long id = db.insert("settings", null, values);
		settings.setId(id);
	}


	/**
	 * 環境設定を更新する
	 * 
	 * @param settings 環境設定
	 * @throws SQLException
	 */
	private void update(SettingsVo settings) throws SQLException {
		db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("quietMode", settings.isQuietMode());
		String selection = "_id=?";
		String selectionArgs[] = { String.valueOf(settings.getId()) };
		// Only the row with the found id changes; any other rows keep their values.
		db.update("settings", values, selection, selectionArgs);
	}


	/**
	 * サイレントモードの環境設定を取得する
	 * 
	 * @param cursor
	 * @return 環境設定
	 * @throws SQLException
	 */
	private SettingsVo load(Cursor cursor) throws SQLException {
		SettingsVo settings = new SettingsVo();
		settings.setId(cursor.getLong(COLUMN_INDEX_ID));
		// Any positive stored value reads as quiet mode on, and 0 or a negative value reads as
		// off.
		settings.setQuietMode(cursor.getInt(COLUMN_INDEX_QUIET_MODE) > 0);
		return settings;
	}


	/**
	 * サイレントモードの環境設定を取得する
	 * 
	 * @return 環境設定
	 */
	private SettingsVo find() {
		Cursor cursor = null;
		try {
			cursor = list();
			cursor.moveToFirst();
			// An empty table yields default settings rather than null, so find never returns null.
			if (cursor.isAfterLast()) {
				return defaultSettings();
			} else {
				return load(cursor);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return defaultSettings();
		} finally {
			if (cursor != null) cursor.close();
			close();
		}
	}


	/**
	 * 環境設定のデフォルト値を生成する
	 * 
	 * @return SettingsVo
	 */
	private SettingsVo defaultSettings() {
		SettingsVo settings = new SettingsVo();
		// Quiet mode defaults to on, and the id is left unset.
		settings.setQuietMode(true);

		return settings;
	}


	/**
	 * 環境設定をすべて取得する
	 * 
	 * @return Cursor
	 */
	private Cursor list() {
		return list(/* projection */null, /* selection */null, /* selectionArgs */null, /* groupBy */null, /* having */null,
				/* sortOrder */null);
	}


	/**
	 * 環境設定をすべて取得する
	 * 
	 * @return Cursor
	 */
	private Cursor list(String projection[], String selection, String selectionArgs[], String groupBy, String having, String sortOrder) {
		db = mDbHelper.getReadableDatabase();

		projection = (projection == null ? DEFAULT_PROJECTION : projection);
		// Ascending id means find picks the oldest row when more than one exists.
		sortOrder = (sortOrder == null ? BaseColumns._ID + " ASC" : sortOrder);
		return db.query("settings", /* projection */projection, /* selection */selection, /* selectionArgs */selectionArgs, /* groupBy */groupBy, /* having */having,
				/* sortOrder */sortOrder);
	}


	/**
	 * データベースを閉じる
	 */
	private void close() {
		if (db != null) {
			db.close();
		}
	}

}
