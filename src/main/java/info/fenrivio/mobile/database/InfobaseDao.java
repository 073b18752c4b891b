/*
 * Generic data-access base that keeps infobase records in a SQLite table. Subclasses supply the
 * database file name, the table name and a fresh value object through three abstract hooks.
 * store() looks a record up by code with findByCode and then inserts it or updates it by row id.
 * open() does the same lookup and then stamps lastOpened with the current time. Every read goes
 * through the private list(), which puts a readable database into the db field. Each public method
 * closes that database when it is done, so db is reused from call to call rather than kept open.
 * The nested DbHelper creates the table and upgrades older schemas by adding columns.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class InfobaseDao<T extends InfobaseVo> {

    /**
     * Positions within DEFAULT_PROJECTION; load() reads by position, so reordering the projection
     * means renumbering these too. The folder column is not projected, which is why index 8 is
     * lastOpened.
     */
    public static final int COLUMN_INDEX_ID = 0;
    public static final int COLUMN_INDEX_CODE = 1;
    public static final int COLUMN_INDEX_NAME = 2;
    public static final int COLUMN_INDEX_LANGUAGE_CODE = 3;
    public static final int COLUMN_INDEX_ZIP_FILE_NAME = 4;
    public static final int COLUMN_INDEX_ZIP_FILE_SIZE = 5;
    public static final int COLUMN_INDEX_REVISION = 6;
    public static final int COLUMN_INDEX_TITLE_COUNT = 7;
    public static final int COLUMN_INDEX_LAST_OPENED = 8;
    public static final int COLUMN_INDEX_EXTERNAL = 9;
    public static final int COLUMN_INDEX_MIN_APP_VERSION = 10;

    private static final String[] DEFAULT_PROJECTION = {
            BaseColumns._ID,
            DatabaseContract.Infobase.COLUMN_NAME_CODE,
            DatabaseContract.Infobase.COLUMN_NAME_NAME,
            DatabaseContract.Infobase.COLUMN_NAME_LANGUAGE_CODE,
            DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_NAME,
            DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_SIZE,
            DatabaseContract.Infobase.COLUMN_NAME_REVISION,
            DatabaseContract.Infobase.COLUMN_NAME_TITLE_COUNT,
            DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED,
            DatabaseContract.Infobase.COLUMN_NAME_EXTERNAL,
            DatabaseContract.Infobase.COLUMN_NAME_MIN_APP_VERSION
    };

    /**
     * Built once per DAO instance; it opens, creates or upgrades the database file named by
     * getDatabaseName().
     */
    private DbHelper mDbHelper;

    /**
     * Holds the database most recently opened by create, update, updateLastOpened or list. close()
     * closes it but does not set it back to null.
     */
    private SQLiteDatabase db;

    public InfobaseDao(Context context) {
        // getDatabaseName() runs here, and getTableName() runs through DbHelper's field
        // initializer. Both calls happen before any subclass field initializers, so a subclass
        // must return values that don't depend on its own instance fields.
        mDbHelper = new DbHelper(context, getDatabaseName());
    }

    /**
     * Upsert keyed on code. An unknown code inserts a new row and sets the new id on the passed
     * object. A known code rewrites the existing row by its id and leaves the passed object's id
     * unchanged.
     */
    public void store(AvailableInfobaseVo infobase) throws SQLException {
        // findByCode closes the database before create or update opens it again.
        T existingInfobase = findByCode(infobase.getCode());
        if (existingInfobase == null) {
            create(infobase);
        } else {
            update(existingInfobase.getId(), infobase);
        }
    }

    private void create(AvailableInfobaseVo infobase) throws SQLException {
        try {
            // May trigger DbHelper.onCreate or onUpgrade the first time the file is opened.
            db = mDbHelper.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(DatabaseContract.Infobase.COLUMN_NAME_CODE, infobase.getCode());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_NAME, infobase.getName());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_LANGUAGE_CODE, infobase.getLanguageCode());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_NAME, infobase.getZipFileName());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_SIZE, infobase.getZipFileSize());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_REVISION, infobase.getRevision());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_TITLE_COUNT, infobase.getTitleCount());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_FOLDER, "X");
            values.put(DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED, infobase.getLastOpened());
            // Stored as 1 or 0; load() treats only 1 as true.
            values.put(DatabaseContract.Infobase.COLUMN_NAME_EXTERNAL, infobase.isExternal() ? 1 : 0);
            values.put(DatabaseContract.Infobase.COLUMN_NAME_MIN_APP_VERSION, infobase.getMinAppVersion());

            // Insert the new row, returning the primary key value of the new row
            infobase.setId(db.insert(getTableName(), null, values));

        } finally {
            // Runs even when insert throws, so the writable database is not left open.
            close();
        }
    }

    private void update(long id, AvailableInfobaseVo infobase) throws SQLException {
        try {
            db = mDbHelper.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // Every column is rewritten, including code and lastOpened, so values already in the
            // row are replaced by those of the passed object.
            values.put(DatabaseContract.Infobase.COLUMN_NAME_CODE, infobase.getCode());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_NAME, infobase.getName());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_LANGUAGE_CODE, infobase.getLanguageCode());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_NAME, infobase.getZipFileName());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_SIZE, infobase.getZipFileSize());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_REVISION, infobase.getRevision());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_TITLE_COUNT, infobase.getTitleCount());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_FOLDER, "X");
            values.put(DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED, infobase.getLastOpened());
            values.put(DatabaseContract.Infobase.COLUMN_NAME_EXTERNAL, infobase.isExternal() ? 1 : 0);
            values.put(DatabaseContract.Infobase.COLUMN_NAME_MIN_APP_VERSION, infobase.getMinAppVersion());

            // Which row to update, based on its id
            String selection = "_id=?";
            String[] selectionArgs = { String.valueOf(id) };

            db.update(
                    getTableName(),
                    values,
                    selection,
                    selectionArgs);
        } finally {
            close();
        }
    }

    /**
     * Maps the cursor's current row into a new value object. The cursor must be positioned on a
     * row and use DEFAULT_PROJECTION, since columns are read by index.
     */
    private T load(Cursor cursor) throws SQLException {
        T infobase = newValueObject();
        infobase.setId(cursor.getLong(COLUMN_INDEX_ID));
        infobase.setCode(cursor.getString(COLUMN_INDEX_CODE));
        infobase.setName(cursor.getString(COLUMN_INDEX_NAME));
        infobase.setLanguageCode(cursor.getString(COLUMN_INDEX_LANGUAGE_CODE));
        infobase.setZipFileName(cursor.getString(COLUMN_INDEX_ZIP_FILE_NAME));
        infobase.setZipFileSize(cursor.getLong(COLUMN_INDEX_ZIP_FILE_SIZE));
        infobase.setRevision(cursor.getInt(COLUMN_INDEX_REVISION));
        infobase.setTitleCount(cursor.getInt(COLUMN_INDEX_TITLE_COUNT));
        infobase.setLastOpened(cursor.getLong(COLUMN_INDEX_LAST_OPENED));
        // Only the value 1 becomes true; 0 or any other number becomes false.
        infobase.setExternal(cursor.getInt(COLUMN_INDEX_EXTERNAL) == 1);
        infobase.setMinAppVersion(cursor.getInt(COLUMN_INDEX_MIN_APP_VERSION));

        return infobase;
    }

    /**
     * Returns null without touching the timestamp when the code is unknown. The returned object
     * carries the lastOpened value read before the update, not the new time.
     */
    public T open(String code) throws SQLException {

        T infobase = findByCode(code);
        if (infobase == null) return null;

        updateLastOpened(code);

        return infobase;
    }

    private void updateLastOpened(String code) throws SQLException {

        // Milliseconds since the epoch, the same unit that load() reads with getLong.
        Date now = new Date();

        try {
            db = mDbHelper.getWritableDatabase();

            // The timestamp is formatted into the SQL text, and Locale.US keeps it as plain ASCII
            // digits whatever the device locale. The code is still bound through the ?
            // placeholder.
            String sql = String.format(Locale.US, "UPDATE %s SET %s=%d WHERE %s=?",
                    getTableName(), DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED, now.getTime(),
                    DatabaseContract.Infobase.COLUMN_NAME_CODE);

            db.execSQL(sql, new Object[]{ code });

        } finally {
            close();
        }
    }

    /**
     * Returns the first row whose code matches, in the default name order, or null when none
     * matches. The shared database is closed on both paths.
     */
    public T findByCode(String infobaseCode) throws SQLException {

        String selection = DatabaseContract.Infobase.COLUMN_NAME_CODE + "=?";
        String[] selectionArgs = { infobaseCode };

        Cursor cursor = list(
                null,
                selection,
                selectionArgs,
                null, null,
                null
        );

        // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast is
        // how "not found" is detected.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            close();
            return null;
        }

        T infobase = load(cursor);
        cursor.close();
        close();
        return infobase;
    }

    /**
     * Uses a local database handle that shadows the field, so the shared db is neither set nor
     * closed here.
     */
    public void delete(String code) throws SQLException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = DatabaseContract.Infobase.COLUMN_NAME_CODE + "= ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(code) };
        // Issue SQL statement.
        db.delete(getTableName(), selection, selectionArgs);

        db.close();
    }

    /**
     * All rows ordered by name, each loaded with load(); an empty table yields an empty list.
     */
    public List<InfobaseVo> getList() {
        List<InfobaseVo> infobases = new ArrayList<>();

        Cursor cursor = list();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            infobases.add(load(cursor));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        close();

        return infobases;
    }

    /**
     * Returns an open cursor over all rows, sorted by name, and leaves db open. The caller must
     * close the cursor and then call close().
     */
    public Cursor list() {
        return list(
                null,
                null,
                null,
                null, null,
                null
        );
    }

    /**
     * All reads pass through here, so a null projection must fall back to DEFAULT_PROJECTION for
     * the COLUMN_INDEX_ constants to hold.
     */
    private Cursor list(String[] projection, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {

        db = mDbHelper.getReadableDatabase();

        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        // Sort order
        String sortOrder = (orderBy == null) ?
                DatabaseContract.Infobase.COLUMN_NAME_NAME :
                orderBy;

        return db.query(
                getTableName(),   // The table to query
                projection,             // The array of columns to return
                whereClause,              // The columns for the WHERE clause
                whereArgs,          // The values for the WHERE clause
                groupBy,                   // How to group the rows
                having,                   // Which row groups to keep
                sortOrder               // The sort order
        );
    }

    /**
     * Does nothing until a database has been opened, because db starts as null.
     */
    public void close() {
        if (db != null) db.close();
    }

    /**
     * Schema owner for one infobase table. The CREATE statement is built per instance from
     * getTableName(), so each subclass gets its own table layout under its own name.
     */
    private class DbHelper extends SQLiteOpenHelper {

        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 4;

        // Database creation sql statement
        private final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + getTableName() + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY," +
                        DatabaseContract.Infobase.COLUMN_NAME_CODE + " TEXT," +
                        DatabaseContract.Infobase.COLUMN_NAME_NAME + " TEXT," +
                        DatabaseContract.Infobase.COLUMN_NAME_LANGUAGE_CODE + " TEXT," +
                        DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_NAME + " TEXT," +
                        DatabaseContract.Infobase.COLUMN_NAME_ZIP_FILE_SIZE + " LONG," +
                        DatabaseContract.Infobase.COLUMN_NAME_REVISION + " INTEGER," +
                        DatabaseContract.Infobase.COLUMN_NAME_TITLE_COUNT + " INTEGER," +
                        DatabaseContract.Infobase.COLUMN_NAME_FOLDER + " TEXT," +
                        DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED + " LONG," +
                        DatabaseContract.Infobase.COLUMN_NAME_EXTERNAL + " INTEGER," +
                        DatabaseContract.Infobase.COLUMN_NAME_MIN_APP_VERSION + " INTEGER)";

        /**
         * Passes the subclass's database name, so each subclass can keep a separate database file.
         */
        public DbHelper(Context context, String databaseName) {

            // calls the super constructor, requesting the default cursor factory.
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * Runs only for a new file; it already includes every column, so a fresh install never
         * goes through onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        // Method is called during an upgrade of the database,
        // e.g. if you increase the database version
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The steps are cumulative: upgrading from version 1 runs all three blocks in order,
            // while upgrading from version 3 runs only the last one.
            if (oldVersion < 2) {
                // add column lastOpened
                String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s LONG",
                        getTableName(), DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED);

                db.execSQL(sql);
            }

            if (oldVersion < 3) {
                // add column external
                String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        getTableName(), DatabaseContract.Infobase.COLUMN_NAME_EXTERNAL);

                db.execSQL(sql);
            }

            if (oldVersion < 4) {
                // add column minAppVersion
                String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s LONG",
                        getTableName(), DatabaseContract.Infobase.COLUMN_NAME_MIN_APP_VERSION);

                // The column must exist before the two UPDATE statements below can refer to it, so
                // this ALTER runs first.
                db.execSQL(sql);

                // rows with a minimal app version of 0 get version 1 and are marked as never opened
                sql = String.format(Locale.US, "UPDATE %s SET %s=1, %s=0 WHERE %s=0",
                        getTableName(), DatabaseContract.Infobase.COLUMN_NAME_MIN_APP_VERSION,
                        DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED,
                        DatabaseContract.Infobase.COLUMN_NAME_MIN_APP_VERSION);

                db.execSQL(sql);

                // clear all last opened timestamps
                sql = String.format(Locale.US, "UPDATE %s SET %s=0 WHERE %s>0",
                        getTableName(), DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED,
                        DatabaseContract.Infobase.COLUMN_NAME_LAST_OPENED);

                db.execSQL(sql);
            }
        }

        /**
         * SQLiteOpenHelper's default onDowngrade throws. This empty override lets a file with a
         * newer version number open with its existing schema.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing so far
        }
    }

    /**
     * Used by every query, insert, update and delete, and by DbHelper's CREATE and ALTER
     * statements.
     */
    protected abstract String getTableName();
    protected abstract String getDatabaseName();
    /**
     * Returns an empty value object for load() to fill, which is how results come back as the
     * subclass's type T.
     */
    protected abstract T newValueObject();
}
