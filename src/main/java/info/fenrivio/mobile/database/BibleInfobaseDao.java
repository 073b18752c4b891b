/*
 * Specialises the generic InfobaseDao for Bible infobases. It supplies BibleInfobaseVo instances
 * and uses the BibleInfobase contract's table name as both the table name and the database name.
 */
package info.fenrivio.mobile.database;

import android.content.Context;

import info.fenrivio.mobile.valueobject.BibleInfobaseVo;

public class BibleInfobaseDao extends InfobaseDao<BibleInfobaseVo> {

    public BibleInfobaseDao(Context context) {
        super(context);
    }

    @Override
    protected String getDatabaseName() {
        return getTableName();
    }

    @Override
    protected BibleInfobaseVo newValueObject() {
        return new BibleInfobaseVo();
    }

    /**
     * @return the tableName
     */
    @Override
    protected String getTableName() {
        return DatabaseContract.BibleInfobase.TABLE_NAME;
    }
}
