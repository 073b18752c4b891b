/*
 * Keeps the list of languages in a separate database file named "Languages", along with each
 * language's direction and active flag. backgroundUpdate merges an incoming list by code: each
 * language is looked up with find(), then either updated under the existing row id or inserted.
 * Reads go through the private list(), which puts a readable database into the db field. Each
 * public method closes that database and sets db back to null. isRightToLeft turns unknown codes
 * and SQL errors into false and logs them. The nested DbHelper, at schema version 2, creates the
 * table and upgrades version 1 files.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import info.fenrivio.mobile.valueobject.LanguageVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageDao {

    /**
     * Positions within DEFAULT_PROJECTION that load() reads by, so the two must stay in the same
     * order.
     */
    public static final int COLUMN_INDEX_ID = 0;
    public static final int COLUMN_INDEX_CODE = 1;
    public static final int COLUMN_INDEX_FOREIGN_NAME = 2;
    public static final int COLUMN_INDEX_ENGLISH_NAME = 3;
    public static final int COLUMN_INDEX_RTL = 4;
    public static final int COLUMN_INDEX_ACTIVE = 5;

    private static final String[] DEFAULT_PROJECTION = {
            DatabaseContract.Language._ID,
            DatabaseContract.Language.COLUMN_NAME_CODE,
            DatabaseContract.Language.COLUMN_NAME_FOREIGN_NAME,
            DatabaseContract.Language.COLUMN_NAME_ENGLISH_NAME,
            DatabaseContract.Language.COLUMN_NAME_RTL,
            DatabaseContract.Language.COLUMN_NAME_ACTIVE
    };

    private DbHelper mDbHelper;

    /**
     * Null whenever no database is open; close() restores that state.
     */
    private SQLiteDatabase db;

    public LanguageDao(Context context) {
        mDbHelper = new DbHelper(context);
    }

    /**
     * Processes the list in order and mutates its elements by setting their ids. If the list holds
     * the same code twice, the first is inserted and the second then finds that row and updates
     * it. The class lock serializes concurrent merges, but it does not block find or getList.
     */
    public void backgroundUpdate(List<LanguageVo> languages) throws SQLException {

        synchronized(LanguageDao.class) {
            // Update languages that already exist by code, create the others
            for (LanguageVo language : languages) {
                // find() closes the database before update or create reopens it as writable.
                LanguageVo existingLanguage = find(language.getCode());
                if (existingLanguage != null) {
                    // update() selects its row by _id, so the stored id must be copied onto the
                    // incoming object first.
                    language.setId(existingLanguage.getId());
                    update(language);
                } else {
                    create(language);
                }
            }
        }
    }

    /**
     * Returns false both for an unknown code, which also writes an error log, and for a
     * SQLException.
     */
    public boolean isRightToLeft(String languageCode) {
        try {
            LanguageVo language = find(languageCode);
            if (language == null) {
                Log.e("LanguageDao", "invalid language code: " + languageCode);
                return false;
            }

            return language.isRightToLeft();

        } catch (SQLException ex) {
            Log.e("LanguageDao", ex.getMessage());
            return false;
        }
        finally {
            // find() has already closed and nulled db, so this call does nothing unless the
            // failure happened before that point.
            close();
        }
    }

    private void create(LanguageVo language) throws SQLException {
        try {
            db = mDbHelper.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(DatabaseContract.Language.COLUMN_NAME_CODE, language.getCode());
            values.put(DatabaseContract.Language.COLUMN_NAME_FOREIGN_NAME, language.getForeignName());
            values.put(DatabaseContract.Language.COLUMN_NAME_ENGLISH_NAME, language.getEnglishName());
            values.put(DatabaseContract.Language.COLUMN_NAME_RTL, language.isRightToLeft() ? 1 : 0);
            values.put(DatabaseContract.Language.COLUMN_NAME_ACTIVE, language.isActive() ? 1 : 0);

            // Insert the new row, returning the primary key value of the new row
            language.setId(db.insert(DatabaseContract.Language.TABLE_NAME, null, values));

        } finally {
            close();
        }
    }

    private void update(LanguageVo language) throws SQLException {
        try {
            db = mDbHelper.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(DatabaseContract.Language.COLUMN_NAME_CODE, language.getCode());
            values.put(DatabaseContract.Language.COLUMN_NAME_FOREIGN_NAME, language.getForeignName());
            values.put(DatabaseContract.Language.COLUMN_NAME_ENGLISH_NAME, language.getEnglishName());
            values.put(DatabaseContract.Language.COLUMN_NAME_RTL, language.isRightToLeft() ? 1 : 0);
            values.put(DatabaseContract.Language.COLUMN_NAME_ACTIVE, language.isActive() ? 1 : 0);

            // Which row to update, based on its id
            String selection = "_id=?";
            // Requires a valid id on the object; with an id that matches no row, nothing is
            // updated.
            String[] selectionArgs = {String.valueOf(language.getId())};

            db.update(
                    DatabaseContract.Language.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        } finally {
            close();
        }
    }

    private LanguageVo load(Cursor cursor) throws SQLException {
        LanguageVo language = new LanguageVo();
        language.setId(cursor.getLong(COLUMN_INDEX_ID));
        language.setCode(cursor.getString(COLUMN_INDEX_CODE));
        language.setForeignName(cursor.getString(COLUMN_INDEX_FOREIGN_NAME));
        language.setEnglishName(cursor.getString(COLUMN_INDEX_ENGLISH_NAME));
        // Only the value 1 becomes true, matching the 1/0 that create and update write.
        language.setRightToLeft(cursor.getInt(COLUMN_INDEX_RTL) == 1);
        language.setActive(cursor.getInt(COLUMN_INDEX_ACTIVE) == 1);

        return language;
    }


    /**
     * Returns the first matching row, or null when the code is absent. Because find passes no sort
     * order, the highest _id comes first, so if a code were stored twice the newest row would win.
     */
    public LanguageVo find(String code) throws SQLException {

        // Filter results by code
        String[] selectionArgs = {code};
        String selection = String.format(Locale.US, "%s=?", DatabaseContract.Language.COLUMN_NAME_CODE);

        try {
            Cursor cursor = list(
                    null,
                    selection,
                    selectionArgs,
                    null, null,
                    null
            );

            cursor.moveToFirst();
            LanguageVo language = null;
            if (!cursor.isAfterLast()) {
                language = load(cursor);
            }
            cursor.close();

            return language;
        }
        finally {
            // Runs even when the query or load throws, so the readable database does not stay
            // open.
            close();
        }
    }

    /**
     * Returns all languages sorted by foreign name; an empty table yields an empty list.
     */
    public List<LanguageVo> getList() {

        List<LanguageVo> languages = new ArrayList<>();

        Cursor cursor = list();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            languages.add(load(cursor));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        close();

        return languages;
    }

    private Cursor list() {
        return list(
                null,
                null,
                null,
                null, null,
                DatabaseContract.Language.COLUMN_NAME_FOREIGN_NAME
        );
    }

    private Cursor list(String[] projection, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {

        db = mDbHelper.getReadableDatabase();

        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        // Sort order
        String sortOrder = (orderBy == null) ?
                DatabaseContract.Language._ID + " DESC" :
                orderBy;

        return db.query(
                DatabaseContract.Language.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return
                whereClause,              // The columns for the WHERE clause
                whereArgs,          // The values for the WHERE clause
                groupBy,                   // How to group the rows
                having,                   // Which row groups to keep
                sortOrder               // The sort order
        );
    }

    /**
     * Setting db to null makes a second call do nothing, so callers can call close() again after a
     * method that has already closed.
     */
    private void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    private class DbHelper extends SQLiteOpenHelper {

        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 2;
        /**
         * The database file name, separate from the files that InfobaseDao subclasses use.
         */
        public static final String DATABASE_NAME = "Languages";

        // Database creation sql statement
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + DatabaseContract.Language.TABLE_NAME + " (" +
                        DatabaseContract.Language._ID                   + " INTEGER PRIMARY KEY," +
                        DatabaseContract.Language.COLUMN_NAME_CODE      + " TEXT," +
                        DatabaseContract.Language.COLUMN_NAME_FOREIGN_NAME + " TEXT," +
                        DatabaseContract.Language.COLUMN_NAME_ENGLISH_NAME + " TEXT," +
                        DatabaseContract.Language.COLUMN_NAME_RTL  + " INTEGER," +
                        DatabaseContract.Language.COLUMN_NAME_ACTIVE  + " INTEGER " +
                        ")";

        public DbHelper(Context context) {

            // calls the super constructor, requesting the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        // Method is called during an upgrade of the database,
        // e.g. if you increase the database version
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Upgrading from version 1 adds the three columns, and existing rows hold NULL in them
            // until backgroundUpdate rewrites them.
            if (oldVersion < 2) {
                // insert new columns for englishName, rtl and active
                String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Text",
                        DatabaseContract.Language.TABLE_NAME, DatabaseContract.Language.COLUMN_NAME_ENGLISH_NAME);
                db.execSQL(sql);

                sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        DatabaseContract.Language.TABLE_NAME, DatabaseContract.Language.COLUMN_NAME_RTL);
                db.execSQL(sql);

                sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        DatabaseContract.Language.TABLE_NAME, DatabaseContract.Language.COLUMN_NAME_ACTIVE);
                db.execSQL(sql);
            }
        }

        /**
         * SQLiteOpenHelper's default onDowngrade throws, so this empty override keeps a newer file
         * usable with its current schema.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing so far
        }
    }
}
