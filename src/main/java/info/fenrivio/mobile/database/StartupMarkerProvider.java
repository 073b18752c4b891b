/*
 * Keeps one startup marker, made of a main infobase code and an optional parallel infobase code,
 * as the row with id 1 in the StartupMarker table. ResumeMarkerHelper calls onCreate to create
 * that table when it builds the ResumeMarker database. Reads and writes go through getDatabase
 * from AbstractProvider. save first loads the row, then either updates row 1 or inserts it, all
 * while holding a lock on InfobaseMarker.class.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import info.fenrivio.mobile.valueobject.InfobaseMarker;
import info.fenrivio.mobile.valueobject.StartupMarker;

/**
 * startupマーカー
 */
public class StartupMarkerProvider extends AbstractProvider {
	
	
	//テーブル名
	private static final String TABLE_NAME = "StartupMarker";

	//カラム名
	private static final String COLUMN_NAME_MAIN_INFOBASE_CODE = "MainInfobaseCode";
	private static final String COLUMN_NAME_PARALLEL_INFOBASE_CODE = "ParallelInfobaseCode";
	
	//カラム番号;
	private static final int COLUMN_INDEX_MAIN_INFOBASE_CODE = 1;
	/**
	 * These positions match the SELECT in load(), where position 0 is _id.
	 */
	private static final int COLUMN_INDEX_PARALLEL_INFOBASE_CODE = 2;

	//テーブル作成クエリ
	private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME +
			" (" +
			BaseColumns._ID + " INTEGER PRIMARY KEY," +
			COLUMN_NAME_MAIN_INFOBASE_CODE + " TEXT NOT NULL," +
			COLUMN_NAME_PARALLEL_INFOBASE_CODE + " TEXT" +
			")";
	
	/**
	 * コンストラクター
	 *
	 * @param context
	 */
	public StartupMarkerProvider(Context context) {

		super(context);
	}
	
	/**
	 * mainInfobaseCodeとparallelInfobaseCodeを読み込む。
	 *
	 * @return StartupMarker mainInfobaseCodeとparallelInfobaseCodeは保存されていない場合はNull
	 */
	public StartupMarker load() throws SQLException {

		// Stays null when row 1 is absent, which save takes as the signal to insert.
		StartupMarker startupMarker = null;

		Cursor cursor = null;

		try {

			String sql = "SELECT" +
					" " + BaseColumns._ID +
					", " + COLUMN_NAME_MAIN_INFOBASE_CODE +
					", " + COLUMN_NAME_PARALLEL_INFOBASE_CODE +
					" FROM " + TABLE_NAME +
					" WHERE _id=1";

			// The query always targets row 1, the only row that create and update write.
			cursor = getDatabase().rawQuery(sql, new String[]{});

			cursor.moveToFirst();

			if (!cursor.isAfterLast()){

				startupMarker = load(cursor);
			}

		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return startupMarker;
	}

	/**
	 * mainInfobaseCodeとparallelInfobaseCodeを保存する
	 *
	 * @param startupMarker StartupMarker
	 * @throws SQLException
	 */
	public void save(StartupMarker startupMarker) throws SQLException {

		// Holding the InfobaseMarker.class lock across the load and the write keeps two saves that
		// take this lock from both seeing no row and both inserting.
		synchronized (InfobaseMarker.class) {

			if(load() != null){
				update(startupMarker);
			}else
			{
				create(startupMarker);
			}
		}
	}

	/**
	 * mainInfobaseCodeとparallelInfobaseCodeを新規作成
	 */
	private void create(StartupMarker startupMarker) throws SQLException {

		SQLiteDatabase db = getDatabase();

		ContentValues values = new ContentValues();

		// The fixed id 1 keeps this the single row that load and update address.
		values.put(BaseColumns._ID, 1);
		values.put(COLUMN_NAME_MAIN_INFOBASE_CODE, startupMarker.getMainInfobaseCode());
		values.put(COLUMN_NAME_PARALLEL_INFOBASE_CODE, startupMarker.getParallelInfobaseCode());

		db.insert(TABLE_NAME, null, values);

	}

	/**
	 * mainInfobaseCodeとparallelInfobaseCodeを更新
	 */
	private void update(StartupMarker startupMarker) throws SQLException {

		SQLiteDatabase db = getDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_MAIN_INFOBASE_CODE, startupMarker.getMainInfobaseCode());
		// The main code column is NOT NULL, so the database rejects a null main code; the parallel
		// code may be null.
		values.put(COLUMN_NAME_PARALLEL_INFOBASE_CODE, startupMarker.getParallelInfobaseCode());

		String selection = "_id=?";
		String selectionArgs[] = {"1"};

		db.update(TABLE_NAME, values, selection, selectionArgs);

	}

	/**
	 * カーソルからStartupMarkerを生成
	 *
	 * @param cursor
	 * @return StartupMarker
	 */
	private StartupMarker load(Cursor cursor) throws SQLException {

		StartupMarker marker = new StartupMarker();
		
		// The _id at position 0 is read by the query but is not copied into the marker.
		marker.setMainInfobaseCode(cursor.getString(COLUMN_INDEX_MAIN_INFOBASE_CODE));
		marker.setParallelInfobaseCode(cursor.getString(COLUMN_INDEX_PARALLEL_INFOBASE_CODE));

		return marker;
	}

	@Override
	protected void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
	}
}
