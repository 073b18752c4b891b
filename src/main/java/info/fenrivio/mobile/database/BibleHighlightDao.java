/*
 * Stores verse highlight colours in their own SQLite database, with rows looked up by infobase
 * code, chapter id and verse number. find is the only method that closes the database itself,
 * releasing its cursor and connection in a finally block. create, update and delete open the
 * writable database and leave it open. BibleHighlightBo pairs find with these writes for each
 * search result.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import info.fenrivio.mobile.valueobject.BibleHighlightVo;

import java.util.Locale;

public class BibleHighlightDao {

    private SQLiteDatabase db;
    private DbHelper mDbHelper;

    /* inner class to get hold of database */
    private class DbHelper extends SQLiteOpenHelper {
        /**
         * At version 1 the upgrade hook is empty, so the table exists only as onCreate builds it.
         */
        public static final int DATABASE_VERSION = 1;
        private static final String SQL_CREATE_ENTRIES = "CREATE TABLE bibleHighlight (" +
                "_id INTEGER PRIMARY KEY," +
                "infobaseCode TEXT," +
                "colorIndex INTEGER," +
                "chapterId lONG," +
                "verseNumber INTEGER " +
                ")";

        public DbHelper(Context context) {
            super(context, "BibleHighlights", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * The empty override replaces SQLiteOpenHelper's default downgrade exception.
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
            , "colorIndex"
            , "chapterId"
            , "verseNumber"
    };
    /* column index to access Cursor of the columns set in DEFAULT_PROJECTION */
    public static final int COLUMN_INDEX_ID = 0;
    /**
     * These constants are public so callers can read cursors by position. Their values must follow
     * the order of DEFAULT_PROJECTION, which load also relies on.
     */
    public static final int COLUMN_INDEX_INFOBASE_CODE = 1;
    public static final int COLUMN_INDEX_COLOR_INDEX = 2;
    public static final int COLUMN_INDEX_CHAPTER_ID = 3;
    public static final int COLUMN_INDEX_VERSE_NUMBER = 4;

    // Constructor

    public BibleHighlightDao(Context context) {
        mDbHelper = new DbHelper(context);
    }

    public void create(BibleHighlightVo vo) throws SQLException {
        db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_INFOBASE_CODE], vo.getInfobaseCode());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_COLOR_INDEX], vo.getColorIndex());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_CHAPTER_ID], vo.getChapterId());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_VERSE_NUMBER], vo.getVerseNumber());

        // The id returned by insert, or -1 on failure, is written back to vo.
        long id = db.insert("bibleHighlight", null, values);

        vo.setId(id);
    }

    public void update(BibleHighlightVo vo) throws SQLException {
        db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_INFOBASE_CODE], vo.getInfobaseCode());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_COLOR_INDEX], vo.getColorIndex());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_CHAPTER_ID], vo.getChapterId());
        values.put(DEFAULT_PROJECTION[COLUMN_INDEX_VERSE_NUMBER], vo.getVerseNumber());

        // Rewrites every column of the row whose _id equals vo's id; an id with no row updates
        // nothing.
        String selection = DEFAULT_PROJECTION[COLUMN_INDEX_ID] + "=?";
        String[] selectionArgs = {String.valueOf(vo.getId())};
        db.update("bibleHighlight", values, selection, selectionArgs);
    }

    public BibleHighlightVo load(Cursor cursor) throws SQLException {
        BibleHighlightVo vo = new BibleHighlightVo();
        // Reads by position, so the cursor must use DEFAULT_PROJECTION.
        vo.setId(cursor.getLong(COLUMN_INDEX_ID  ));
        vo.setInfobaseCode(cursor.getString(COLUMN_INDEX_INFOBASE_CODE));
        vo.setColorIndex(cursor.getInt(COLUMN_INDEX_COLOR_INDEX));
        vo.setChapterId(cursor.getLong(COLUMN_INDEX_CHAPTER_ID));
        vo.setVerseNumber(cursor.getInt(COLUMN_INDEX_VERSE_NUMBER));

        return vo;
    }


    public BibleHighlightVo find(String infobaseCode, long chapterId, int verseNumber) {
        BibleHighlightVo vo = null;
        Cursor cursor = null;

        try {
            // Three equality tests joined by AND. SQL keywords are case-insensitive, so "And" and
            // "and" behave the same.
            String selection = String.format(Locale.US, "%s=? And %s=? and %s=?"
                    , DEFAULT_PROJECTION[COLUMN_INDEX_INFOBASE_CODE]
                    , DEFAULT_PROJECTION[COLUMN_INDEX_CHAPTER_ID]
                    , DEFAULT_PROJECTION[COLUMN_INDEX_VERSE_NUMBER]
            );

            // Binding arguments are always strings, so chapter id 1001 and verse 5 are passed as
            // "1001" and "5".
            String[] selectionArgs = {infobaseCode, String.valueOf(chapterId), String.valueOf(verseNumber)};

            // The default order is _id DESC, so when several rows match, the most recently
            // inserted one is returned.
            cursor = list(null, selection, selectionArgs, null, null, null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                vo = load(cursor);
            }
        } catch (SQLException e) {
            // A query error is logged and treated as not found, so the caller gets null instead of
            // an exception.
            Log.e("BibleHighlightDao", e.getMessage());
        } finally {
            // The cursor is still null if list threw before returning.
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed even after an error; the next call reopens it through the
            // helper.
            close();
        }

        return vo;
    }


    public void delete(long id) throws SQLException {
        db = mDbHelper.getWritableDatabase();

        String selection = DEFAULT_PROJECTION[COLUMN_INDEX_ID] + "= ?";
        String[] selectionArgs = {String.valueOf(id)};
        // Deletes by primary key; an id with no row deletes nothing.
        db.delete("bibleHighlight", selection, selectionArgs);
    }

    private Cursor list() {
        return list(null, null, null, null, null, null);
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
            // Newest rows come first unless the caller gives an order.
            sortOrder = "_id DESC";
        } else {
            sortOrder = orderBy;
        }

        return db.query(
                "bibleHighlight", // table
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
