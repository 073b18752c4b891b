/*
 * Keeps Bible bookmarks in a single-table SQLite database. Writes go through the helper's writable
 * database and leave it open. The list methods return open cursors over the default projection,
 * which callers read with the public index constants; closing both the cursor and this DAO is left
 * to the caller.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.fenrivio.mobile.valueobject.BibleBookmarkVo;

import java.util.Locale;

public class BibleBookmarkDao {

    private SQLiteDatabase db;
    private DbHelper mDbHelper;

    /* inner class to get hold of database */
    private class DbHelper extends SQLiteOpenHelper {
        /**
         * At version 1 the upgrade and downgrade hooks are empty, so the table is only ever built
         * by onCreate.
         */
        public static final int DATABASE_VERSION = 1;
        private static final String SQL_CREATE_ENTRIES = "CREATE TABLE bibleBookmark (" +
                "_id INTEGER PRIMARY KEY," +
                "infobaseCode TEXT," +
                "reference TEXT," +
                "sourceText TEXT," +
                "chapterId LONG," +
                "verseNumber INTEGER " +
                ")";

        public DbHelper(Context context) {
            super(context, "BibleBookmarks", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * The empty override replaces SQLiteOpenHelper's default downgrade exception, so a newer
         * file opens unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /* necessary constants */
    /* column list for Cursor */
    private static final String[] DEFAULT_PROJECTION = new String[]{
            "_id"
            , "infobaseCode"
            , "reference"
            , "sourceText"
            , "chapterId"
            , "verseNumber"
    };
    /* column index to access Cursor of the columns set in DEFAULT_PROJECTION */
    public static final int COLUMN_INDEX_ID = 0;
    /**
     * These constants are public so code reading a cursor from list or listByInfobaseCode can
     * address columns by position. Their values must follow the order of DEFAULT_PROJECTION.
     */
    public static final int COLUMN_INDEX_INFOBASE_CODE = 1;
    public static final int COLUMN_INDEX_REFERENCE = 2;
    public static final int COLUMN_INDEX_SOURCE_TEXT = 3;
    public static final int COLUMN_INDEX_CHAPTER_ID = 4;
    public static final int COLUMN_INDEX_VERSE_NUMBER = 5;

    // Constructor

    public BibleBookmarkDao(Context context) {
        mDbHelper = new DbHelper(context);
    }

    public void create(BibleBookmarkVo vo) throws SQLException {
        db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Column names are taken from DEFAULT_PROJECTION through the same indexes, so renaming a
        // column there changes both reads and writes.
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_INFOBASE_CODE], vo.getInfobaseCode());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_REFERENCE], vo.getReference());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_SOURCE_TEXT], vo.getSourceText());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_CHAPTER_ID], vo.getChapterId());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_VERSE_NUMBER], vo.getVerseNumber());

        long id = db.insert("bibleBookmark", null, values);

        // The id returned by insert, or -1 on failure, is written back to the bookmark.
        vo.setId(id);
    }

    public void delete(int id) throws SQLException {
        db = mDbHelper.getWritableDatabase();

        // Deletes by primary key; an id with no row deletes nothing.
        String selection = DEFAULT_PROJECTION[COLUMN_INDEX_ID] + "= ?";
        String[] selectionArgs = {String.valueOf(id)};
        db.delete("bibleBookmark", selection, selectionArgs);
    }

    public Cursor list() {
        return list(null, null, null, null, null, null);
    }

    public Cursor listByInfobaseCode(String infobaseCode) {
        // Only rows whose code equals the argument exactly are returned.
        String selection = DEFAULT_PROJECTION[COLUMN_INDEX_INFOBASE_CODE] + "=?";
        String[] selectionArgs = {infobaseCode};

        return list(null, selection, selectionArgs, null, null, null);
    }

    private Cursor list(String[] columns, String selection, String[] selectionArgs
            , String groupBy, String having, String orderBy) {
        db = mDbHelper.getReadableDatabase();

        // Which columns to read
        String[] projection = DEFAULT_PROJECTION;
        if (columns != null) {
            projection = columns;
        }

        // Sort order
        String sortOrder;
        if (orderBy == null) {
            // Default order is ascending chapterId, then verseNumber within a chapter.
            sortOrder = String.format(Locale.US, "%s,%s", DEFAULT_PROJECTION[COLUMN_INDEX_CHAPTER_ID], DEFAULT_PROJECTION[COLUMN_INDEX_VERSE_NUMBER]);
        } else {
            sortOrder = orderBy;
        }

        // The returned cursor stays open on db, so calling close() before the caller has read it
        // would close the database underneath it.
        return db.query(
                "bibleBookmark", // table
                projection, // columns
                selection, // where
                selectionArgs, // where args
                groupBy, // group by
                having, // having
                sortOrder // order by
        );
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }

}
