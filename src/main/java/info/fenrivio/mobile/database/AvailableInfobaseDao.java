/*
 * Stores the catalogue of available infobases in its own SQLite database file. A private
 * SQLiteOpenHelper creates and migrates the table, and the Columns enum names its columns. A fixed
 * projection with matching index constants lets load turn a default-projection cursor row into a
 * value object. getList, createFromExisting and backgroundUpdate lock on the class object. Each
 * read or write opens the database through the helper and closes it afterwards, except deleteAll,
 * which leaves it open.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.fenrivio.mobile.valueobject.AvailableInfobaseVo;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AvailableInfobaseDao {

    /**
     * Handle shared by every method; each method opens the database into this field, and close()
     * closes whatever it last held.
     */
    private SQLiteDatabase db;
    private DbHelper mDbHelper;

    /* inner class to get hold of database */
    private class DbHelper extends SQLiteOpenHelper {
        /**
         * Version 2 added the minAppVersion column. Raising this number makes onUpgrade run on
         * existing installs.
         */
        public static final int DATABASE_VERSION = 2;
        /**
         * Runs only for fresh installs, so it already includes minAppVersion; existing installs
         * get that column through onUpgrade instead.
         */
        private final String SQL_CREATE_ENTRIES = "CREATE TABLE " + getTableName() + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "type TEXT,"
                + "code TEXT,"
                + "name TEXT,"
                + "languageCode TEXT,"
                + "languageName TEXT,"
                + "zipFileName TEXT,"
                + "zipFileSize LONG,"
                + "revision INTEGER,"
                + "titleCount INTEGER,"
                + "minAppVersion INTEGER"
                + ")";

        public DbHelper(Context context) {
            // "AvailableInfobases" is the database file name; the table inside it is
            // availableInfobase, from getTableName.
            super(context, "AvailableInfobases", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * The empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so
         * an older schema version opens the newer file unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from version 1 adds the column and then sets every existing row's minimum
            // app version to 1, so old rows have a value instead of null.
            if (oldVersion < 2) {
                String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s LONG",
                        getTableName(), Columns.MIN_APP_VERSION.getName());
                db.execSQL(sql);

                sql = String.format(Locale.US, "UPDATE %s SET %s=1",
                        getTableName(), Columns.MIN_APP_VERSION.getName());
                db.execSQL(sql);
            }
        }
    }

    // Columns
    /* necessary constants */
    private enum Columns {
        /**
         * Each constant carries the exact SQL column name used in projections and ContentValues.
         */
        ID("_id"), TYPE("type"), CODE("code"), NAME("name"), LANGUAGE_CODE("languageCode")
        , LANGUAGE_NAME("languageName"), ZIP_FILE_NAME("zipFileName"), ZIP_FILE_SIZE("zipFileSize")
        , REVISION("revision"), TITLE_COUNT("titleCount"), MIN_APP_VERSION("minAppVersion");

        /** database name of this column */
        private String name;

        Columns(String name) {
            this.name = name;
        }

        /** returns database name of this column */
        public String getName() {
            return name;
        }
    }
    /* column list for Cursor */
    private static final String[] DEFAULT_PROJECTION = new String[]{
            Columns.ID.getName()
            , Columns.TYPE.getName()
            , Columns.CODE.getName()
            , Columns.NAME.getName()
            , Columns.LANGUAGE_CODE.getName()
            , Columns.LANGUAGE_NAME.getName()
            , Columns.ZIP_FILE_NAME.getName()
            , Columns.ZIP_FILE_SIZE.getName()
            , Columns.REVISION.getName()
            , Columns.TITLE_COUNT.getName()
            , Columns.MIN_APP_VERSION.getName()
    };
    /* column index to access Cursor of the columns set in DEFAULT_PROJECTION */
    private static final int
            COLUMN_INDEX_ID = 0
            , COLUMN_INDEX_TYPE = 1
            , COLUMN_INDEX_CODE = 2
            , COLUMN_INDEX_NAME = 3
            , COLUMN_INDEX_LANGUAGE_CODE = 4
            , COLUMN_INDEX_LANGUAGE_NAME = 5
            , COLUMN_INDEX_ZIP_FILE_NAME = 6
            , COLUMN_INDEX_ZIP_FILE_SIZE = 7
            , COLUMN_INDEX_REVISION = 8
            , COLUMN_INDEX_TITLE_COUNT = 9
            , COLUMN_INDEX_MIN_APP_VERSION = 10;

    // Constructor

    public AvailableInfobaseDao(Context context) {
        // Only builds the helper; no database is opened until a method needs one.
        mDbHelper = new DbHelper(context);
    }

    public List<AvailableInfobaseVo> getList() {
        // Shares the class-wide lock with createFromExisting and backgroundUpdate, so a read
        // cannot interleave with a table replacement made through backgroundUpdate.
        synchronized (AvailableInfobaseDao.class) {
            List<AvailableInfobaseVo> dataList = new ArrayList<>();

            Cursor cursor = list();

            // Loop through all Rows
            cursor.moveToFirst();
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs and an empty list is returned.
            while (!cursor.isAfterLast()) {
                dataList.add(load(cursor));

                cursor.moveToNext();
            }

            cursor.close();

            // The database is closed as well as the cursor, since the rows are already copied into
            // value objects.
            close();

            return dataList;
        }
    }

    public void deleteAll() throws SQLException {
        // Unlike the other methods, this one does not close the database afterwards.
        db = mDbHelper.getWritableDatabase();

        db.delete(getTableName(), null, null);
    }

    public void createFromExisting(InfobaseVo infobaseVo) throws SQLException {
        synchronized (AvailableInfobaseDao.class) {
            // findByCode closes the database before create reopens it for writing. A code that is
            // already stored is skipped, so calling this twice for the same infobase inserts one
            // row.
            AvailableInfobaseVo vo = findByCode(infobaseVo.getCode());

            if (vo == null) {
                create(infobaseVo);
            }
        }
    }

    public void backgroundUpdate(List<AvailableInfobaseVo> newVoList) throws SQLException {
        synchronized (AvailableInfobaseDao.class) {
            // Clears the table, then inserts the new list row by row. The class lock is held
            // throughout, so getList and createFromExisting wait for the whole swap.
            deleteAll();

            for (AvailableInfobaseVo newVo : newVoList) {
                create(newVo);
            }
        }
    }

    /**
     * Takes the base InfobaseVo type so both createFromExisting and backgroundUpdate can pass
     * their objects.
     */
    private void create(InfobaseVo vo) throws SQLException {
        try {
            db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(Columns.TYPE.getName(), vo.getType());
            values.put(Columns.CODE.getName(), vo.getCode());
            values.put(Columns.NAME.getName(), vo.getName());
            values.put(Columns.LANGUAGE_CODE.getName(), vo.getLanguageCode());
            values.put(Columns.ZIP_FILE_NAME.getName(), vo.getZipFileName());
            values.put(Columns.ZIP_FILE_SIZE.getName(), vo.getZipFileSize());
            values.put(Columns.REVISION.getName(), vo.getRevision());
            values.put(Columns.TITLE_COUNT.getName(), vo.getTitleCount());
            values.put(Columns.MIN_APP_VERSION.getName(), vo.getMinAppVersion());

            // insert returns the new row id, or -1 when the insert fails, and that value is
            // written back into the value object in either case.
            long id = db.insert(getTableName(), null, values);

            vo.setId(id);
        } finally {
            // The database is closed even when the insert throws.
            close();
        }
    }

    private void update(long id, AvailableInfobaseVo vo) throws SQLException {
        try {
            db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(Columns.TYPE.getName(), vo.getType());
            values.put(Columns.CODE.getName(), vo.getCode());
            values.put(Columns.NAME.getName(), vo.getName());
            values.put(Columns.LANGUAGE_CODE.getName(), vo.getLanguageCode());
            values.put(Columns.ZIP_FILE_NAME.getName(), vo.getZipFileName());
            values.put(Columns.ZIP_FILE_SIZE.getName(), vo.getZipFileSize());
            values.put(Columns.REVISION.getName(), vo.getRevision());
            values.put(Columns.TITLE_COUNT.getName(), vo.getTitleCount());
            values.put(Columns.MIN_APP_VERSION.getName(), vo.getMinAppVersion());

            // Matches the single row with this primary key; every other column, code included, is
            // overwritten from vo.
            String where = Columns.ID.getName() + "=?";
            String whereArgs[] = {String.valueOf(id)};

            db.update(getTableName(), values, where, whereArgs);

        } finally {
            close();
        }
    }

    /**
     * Reads columns by position, so the cursor must come from DEFAULT_PROJECTION; a custom column
     * list passed to list would shift these indexes.
     */
    private AvailableInfobaseVo load(Cursor cursor) throws SQLException {
        AvailableInfobaseVo vo = new AvailableInfobaseVo();
        vo.setId(cursor.getLong(COLUMN_INDEX_ID));
        vo.setType(cursor.getString(COLUMN_INDEX_TYPE));
        vo.setCode(cursor.getString(COLUMN_INDEX_CODE));
        vo.setName(cursor.getString(COLUMN_INDEX_NAME));
        vo.setLanguageCode(cursor.getString(COLUMN_INDEX_LANGUAGE_CODE));
        vo.setZipFileName(cursor.getString(COLUMN_INDEX_ZIP_FILE_NAME));
        vo.setZipFileSize(cursor.getLong(COLUMN_INDEX_ZIP_FILE_SIZE));
        vo.setRevision(cursor.getInt(COLUMN_INDEX_REVISION));
        vo.setTitleCount(cursor.getInt(COLUMN_INDEX_TITLE_COUNT));
        vo.setMinAppVersion(cursor.getInt(COLUMN_INDEX_MIN_APP_VERSION));

        return vo;
    }

    /**
     * When several rows share a code, the first in name order is returned; when none match, the
     * result is null. Unlike getList, this method takes no lock.
     */
    public AvailableInfobaseVo findByCode(String code) throws SQLException {
        Cursor cursor = list(null, Columns.CODE.getName() + "=?", new String[]{code}, null, null, null);

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            close();
            return null;
        }

        AvailableInfobaseVo vo = load(cursor);

        cursor.close();
        close();

        return vo;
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
        // Default ordering is by name, which also sets the order of getList results.
        if (orderBy == null) {
            sortOrder = Columns.NAME.getName();
        } else {
            sortOrder = orderBy;
        }

        return db.query(
                getTableName(), // table
                projection, // columns
                selection, // where
                selectionArgs, // where args
                groupBy, // group by
                having, // having
                sortOrder // order by
        );
    }

    private void close() {
        // Does nothing when no database has been opened yet.
        if (db != null) {
            db.close();
        }
    }

    /**
     * @return the tableName
     */
    private String getTableName() {
        // The table name differs from the database file name given to the helper.
        return "availableInfobase";
    }

}
