/*
 * Keeps message records per language code in a local SQLite database named "Messages", which holds
 * a single "message" table built by the inner helper. store replaces every row of one language
 * code with a new list inside one transaction. getList reads the rows of one language code back as
 * value objects, ordered by the chronological column. Both paths open the database into the shared
 * db field and close it when they finish, so each call works on a freshly opened connection.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import info.fenrivio.mobile.valueobject.MessageVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 基礎資訊Daoクラス<br/>
 * メッセージを取得する
 */
@Deprecated
public class MessageDao {
	// カラム番号：ID
	public static final int COLUMN_INDEX_ID = 0;
	// カラム番号：言語コード
	public static final int COLUMN_INDEX_LANGUAGE_CODE = 1;
	// カラム番号：メッセージID
	public static final int COLUMN_INDEX_MESSAGE_ID = 2;
	// カラム番号：REF番号
	public static final int COLUMN_INDEX_REF_NUM = 3;
	// カラム番号：タイトル
	public static final int COLUMN_INDEX_TITLE = 4;
	// カラム番号：ロケーション
	public static final int COLUMN_INDEX_LOCATION = 5;
	// カラム番号：時系列
	public static final int COLUMN_INDEX_CHRONOLOGICAL = 6;
	// デフォルトのカラム定義
	private static final String DEFAULT_PROJECTION[] = { BaseColumns._ID, "languageCode", "messageId", "refNum", "title", "location", "chronological" };
	private DbHelper mDbHelper;
	/**
	 * Opened by store and by the query path, and released by close(), which also resets it to
	 * null.
	 */
	private SQLiteDatabase db;


	private class DbHelper extends SQLiteOpenHelper {
		// インスタンスをstaticにはしていない
		// コンストラクタinstanceを生成する場合 -> SQLiteOpenHelper -> onCreate
		public static final int DATABASE_VERSION = 1;

		public DbHelper(Context context) {
			// Version 1 with empty upgrade and downgrade hooks, so the table from
			// SQL_CREATE_ENTRIES is only built when the database file does not exist yet.
			super(context, "Messages", null, DATABASE_VERSION);
		}

		// データベースCreate SQL文作成
		private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + "message" + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," + "languageCode" + " TEXT," + "messageId" + " LONG,"
				+ "refNum" + " TEXT," + "title" + " TEXT," + "location" + " TEXT," + "chronological" + " TEXT" + " )";

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_ENTRIES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * The empty override keeps opening at a lower version from failing with the exception that
		 * SQLiteOpenHelper raises by default.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}


	public MessageDao(Context context) {
		mDbHelper = new DbHelper(context);
	}


	/**
	 * メッセージリストを格納
	 * 
	 * @param list
	 * @return
	 * @throws SQLException
	 */
	public boolean store(List<MessageVo> list) throws SQLException {
		try {
			db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			// Only the first element's language code is cleared, so list entries with other codes
			// are appended without removing their old rows. An empty list deletes nothing and
			// commits an empty transaction.
			if (list.size() > 0) { // save前に登録されているMessageをDELETE
				deleteAll(list.get(0).getLanguageCode(), db);
			}
			for (MessageVo messageVo : list) {
				ContentValues values = new ContentValues();
				values.put("languageCode", messageVo.getLanguageCode());
				values.put("messageId", messageVo.getMessageId());
				values.put("refNum", messageVo.getRefNum());
				values.put("title", messageVo.getTitle());
				values.put("location", messageVo.getLocation());
				values.put("chronological", messageVo.getChronological());
				long id = db.insert("message", null, values);
				// Returning here skips setTransactionSuccessful, so endTransaction in the finally
				// block rolls back the delete and every insert done so far.
				if (id == -1) { // 格納失敗
					return false;
				} else {
					// idを格納する;
					messageVo.setId(id);
				}
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
			close();
		}
	}


	/**
	 * メッセージリストを取得する
	 * 
	 * @param languageCode 言語コード
	 * @return リスト
	 */
	public List<MessageVo> getList(String languageCode) {
		List<MessageVo> messages = new ArrayList<MessageVo>();
		Cursor cursor = list(languageCode);
		// An empty result leaves the cursor after last, so the loop is skipped and an empty list
		// is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			messages.add(load(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		close();
		return messages;
	}


	/**
	 * 既存情報を削除する<br />
	 * （何らかのソースからメッセージをセットしたタイミングで、既存のセットされているメッセージをすべて削除する）
	 * 
	 * @param languageCode 言語コード
	 * @throws SQLException
	 */
	public void deleteAll(String languageCode) throws SQLException {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		deleteAll(languageCode, db);
		// Closes the local connection opened above and leaves the db field untouched.
		db.close();
	}


	/**
	 * 既存情報を削除する<br />
	 * （何らかのソースからメッセージをセットしたタイミングで、既存のセットされているメッセージをすべて削除する）
	 * 
	 * @param languageCode 言語コード
	 * @param db データベース
	 * @throws SQLException
	 */
	public void deleteAll(String languageCode, SQLiteDatabase db) throws SQLException {
		// String.valueOf turns a null code into the text "null", so a null code matches only rows
		// that store that literal text, not rows holding SQL NULL.
		db.delete("message", "languageCode= ?", new String[] { String.valueOf(languageCode) });
	}


	/**
	 * カーソルからVOに変換し取得する
	 * 
	 * @param cursor
	 * @return VO
	 * @throws SQLException
	 */
	private MessageVo load(Cursor cursor) throws SQLException {
		MessageVo vo = new MessageVo();
		// These indices follow DEFAULT_PROJECTION, so reordering that array shifts every value
		// read here.
		vo.setId(cursor.getLong(COLUMN_INDEX_ID));
		vo.setLanguageCode(cursor.getString(COLUMN_INDEX_LANGUAGE_CODE));
		vo.setMessageId(cursor.getLong(COLUMN_INDEX_MESSAGE_ID));
		vo.setRefNum(cursor.getString(COLUMN_INDEX_REF_NUM));
		vo.setTitle(cursor.getString(COLUMN_INDEX_TITLE));
		vo.setLocation(cursor.getString(COLUMN_INDEX_LOCATION));
		vo.setChronological(cursor.getString(COLUMN_INDEX_CHRONOLOGICAL));
		return vo;
	}


	/**
	 * 特定言語コードのレコードを時系列順に取得する
	 * 
	 * @return Message 一覧
	 */
	private Cursor list(String languageCode) {
		// The chronological column is TEXT, so the order is lexical: for example, "10" sorts
		// before "9".
		return list(/* projection */null, /* selection */"languageCode=?", /* selectionArgs */new String[] { languageCode }, /* groupBy */null, /* having */null,
				/* sortOrder */"chronological");
	}


	/**
	 * Messageをすべて取得する
	 * 
	 * @return Message 一覧
	 */
	private Cursor list(String projection[], String selection, String selectionArgs[], String groupBy, String having, String sortOrder) {
		// The connection stays open in the db field because the returned cursor reads through it.
		// getList closes it. A null projection falls back to the seven columns of
		// DEFAULT_PROJECTION, and a null sortOrder falls back to the highest id first.
		db = mDbHelper.getReadableDatabase();
		projection = (projection == null ? DEFAULT_PROJECTION : projection);
		sortOrder = (sortOrder == null ? BaseColumns._ID + " DESC" : sortOrder);
		return db.query("message", /* projection */projection, /* selection */selection, /* selectionArgs */selectionArgs, /* groupBy */groupBy, /* having */having,
				/* sortOrder */sortOrder);
	}


	/**
	 * データベースを閉じる
	 */
	private void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

}
