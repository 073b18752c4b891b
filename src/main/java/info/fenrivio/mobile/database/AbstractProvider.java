/*
 * Base for classes that share a lazily opened SQLite database, obtained from ResumeMarkerHelper
 * for a context. Subclasses reach it through getDatabase and define their schema in onCreate.
 */
package info.fenrivio.mobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractProvider {
    private SQLiteDatabase db;
    private Context context;

    public AbstractProvider(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract void onCreate(SQLiteDatabase db);

    protected SQLiteDatabase getDatabase() {
        // The handle is reopened whenever it is missing or has been closed, so closing it
        // elsewhere only forces the next call to open it again.
        if (db == null || !db.isOpen()) {
            db = ResumeMarkerHelper.getHelper(context).getReadableDatabase();
        }
        return db;
    }
}
