/*
 * Binds the generic InfobaseDao to MessageInfobaseVo records. The table name from
 * DatabaseContract.MessageInfobase also serves as the database name, and each loaded row starts as
 * a fresh MessageInfobaseVo.
 */
package info.fenrivio.mobile.database;

import android.content.Context;

import info.fenrivio.mobile.valueobject.MessageInfobaseVo;

/**
 * MessageInfobaseテーブルのDataAccessObjectクラス
 */
public class MessageInfobaseDao extends InfobaseDao<MessageInfobaseVo> {


	public MessageInfobaseDao(Context context) {
		super(context);
	}


	@Override
	protected String getTableName() {
		return DatabaseContract.MessageInfobase.TABLE_NAME;
	}


	@Override
	protected String getDatabaseName() {
		return getTableName();
	}


	@Override
	protected MessageInfobaseVo newValueObject() {
		return new MessageInfobaseVo();
	}

}
