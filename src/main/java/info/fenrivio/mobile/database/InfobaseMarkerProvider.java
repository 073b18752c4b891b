/*
 * Stores one reading position per infobase code: a document id, a block number and an offset
 * within that block. The database handle comes from getDatabase() in the AbstractProvider
 * superclass, and onCreate is overridden to run this table's CREATE statement. find() returns the
 * stored marker or null. save() upserts by checking find() first, then calling update or create.
 * Unlike the DAOs, these methods close only their cursors, not the database.
 */
package info.fenrivio.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import info.fenrivio.mobile.valueobject.InfobaseMarker;

public class InfobaseMarkerProvider extends AbstractProvider {

    /***************************************************************************************/
    /* constants
    /***************************************************************************************/
    private static final String TABLE_NAME                 = "InfobaseMarker";

    /**
     * The infobase code is the primary key, so there is at most one marker per infobase. A second
     * insert for the same code would fail, which is why save checks with find() first.
     */
    private static final String COLUMN_NAME_INFOBASE_CODE  = "InfobaseCode";
    private static final String COLUMN_NAME_DOC_ID         = "DocId";
    private static final String COLUMN_NAME_BLOCK_NUM      = "BlockNum";
    private static final String COLUMN_NAME_BLOCK_OFFSET   = "BlockOffset";

    private static final String SQL_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_NAME_INFOBASE_CODE + " TEXT NOT NULL PRIMARY KEY," +
                    COLUMN_NAME_DOC_ID        + " TEXT NOT NULL," +
                    COLUMN_NAME_BLOCK_NUM     + " INTEGER," +
                    COLUMN_NAME_BLOCK_OFFSET     + " INTEGER" +
                    ")";

    /**
     * Positions of the columns in the SELECT list that find() uses, which load() relies on.
     */
    private static final int COLUMN_INDEX_INFOBASE_CODE = 0;
    private static final int COLUMN_INDEX_DOC_ID        = 1;
    private static final int COLUMN_INDEX_BLOCK_NUM     = 2;
    private static final int COLUMN_INDEX_BLOCK_OFFSET  = 3;

    
    /***************************************************************************************/
    /* constructor
    /***************************************************************************************/
    public InfobaseMarkerProvider(Context context) {

        super(context);
    }

    /***************************************************************************************/
    /* public methods
    /***************************************************************************************/

    public InfobaseMarker find(String infobaseCode) throws SQLException {

        Cursor cursor = null;
        InfobaseMarker infobaseMarker = null;

        try {
            // SQLite column names are case-insensitive, so these lowercase names match the
            // mixed-case ones declared in SQL_CREATE.
            cursor = getDatabase().rawQuery(
                    "SELECT infobaseCode, docId, blockNum, blockOffset " +
                        "FROM InfobaseMarker " +
                        "WHERE infobaseCode=?",
                    new String[]{ infobaseCode });
            cursor.moveToFirst();
            // An empty result leaves the cursor after the last row, so infobaseMarker stays null.
            if (!cursor.isAfterLast()) {
                infobaseMarker = load(cursor);
            }
        }
        finally {
            // Closes the cursor even when load throws. The cursor is null only if rawQuery itself
            // threw.
            if (cursor != null) cursor.close();
        }

        return infobaseMarker;
    }

    public void save(InfobaseMarker infobaseMarker) throws SQLException {

        // Locks on the InfobaseMarker class object, which is shared by every provider instance in
        // the process. Two threads saving the same code therefore cannot both see no row and both
        // insert.
        synchronized(InfobaseMarker.class) {
            if (find(infobaseMarker.getInfobaseCode()) != null) {
                update(infobaseMarker);
            } else {
                create(infobaseMarker);
            }
        }
    }

    /***************************************************************************************/
    /* private methods
    /***************************************************************************************/

    private void create(InfobaseMarker infobaseMarker) throws SQLException {

        SQLiteDatabase db = getDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_INFOBASE_CODE, infobaseMarker.getInfobaseCode());
        values.put(COLUMN_NAME_DOC_ID, infobaseMarker.getDocId());
        values.put(COLUMN_NAME_BLOCK_NUM, infobaseMarker.getBlockNum());
        values.put(COLUMN_NAME_BLOCK_OFFSET, infobaseMarker.getBlockOffset());

        // Insert the new row, returning the primary key value of the new row
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Leaves the code column unchanged and selects the row by it. If no row has that code, nothing
     * is changed.
     */
    private void update(InfobaseMarker infobaseMarker) throws SQLException {

        SQLiteDatabase db = getDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_DOC_ID, infobaseMarker.getDocId());
        values.put(COLUMN_NAME_BLOCK_NUM, infobaseMarker.getBlockNum());
        values.put(COLUMN_NAME_BLOCK_OFFSET, infobaseMarker.getBlockOffset());

        // Which row to update, based on its code
        String selection = COLUMN_NAME_INFOBASE_CODE + "=?";
        String[] selectionArgs = { infobaseMarker.getInfobaseCode() };

        db.update(
                TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }

    /**
     * Expects the cursor to be positioned on a row from find(), with columns in the order of the
     * COLUMN_INDEX_ constants.
     */
    private InfobaseMarker load(Cursor cursor) throws SQLException {

        InfobaseMarker infobaseMarker = new InfobaseMarker();
        infobaseMarker.setInfobaseCode(cursor.getString(COLUMN_INDEX_INFOBASE_CODE));
        infobaseMarker.setDocId(cursor.getLong(COLUMN_INDEX_DOC_ID));
        infobaseMarker.setBlockNum(cursor.getInt(COLUMN_INDEX_BLOCK_NUM));
        infobaseMarker.setBlockOffset(cursor.getInt(COLUMN_INDEX_BLOCK_OFFSET));

        return infobaseMarker;
    }

    /***************************************************************************************/
    /* protected methods
    /***************************************************************************************/
    @Override
    protected void onCreate(SQLiteDatabase db) {

        // Issues only the CREATE statement; this class does not add any upgrade step of its own.
        db.execSQL(SQL_CREATE);
    }
}
