/*
 * Defines the history table's name, its column names and the SQL strings that create, fill and
 * drop it; the database helper, the row model and the content provider all build their statements
 * from these constants.
 */
package com.ll.data.database.table;

import android.provider.BaseColumns;

public interface HistoryTable {

	//字段
	static final String _ID = BaseColumns._ID;
	static final String USER = "user";
	static final String KEYWORD = "keyword";
	static final String UPDATE_TIME = "update_time";//更新、修改时间

	//表名
	static final String TABLE_NAME = "history";

	//方便查询
	static final String[] ALL_COLUMNS = new String[]{
		_ID, USER, KEYWORD, UPDATE_TIME
	};



	/**
	 * Takes exactly one bound argument, the row id, as in the provider's single-row delete.
	 */
	static final String WHERE_ID_EQUALS = _ID + "=?";

	//建表语句
	static final String SQL_CREATE =
			"CREATE TABLE " + TABLE_NAME + " (" +
					" " + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					" " + USER + " TEXT," +
					" " + KEYWORD + " TEXT," +
					" " + UPDATE_TIME + " NUMERIC" +
					" )";

	//插入语句
	static final String SQL_INSERT =
			"INSERT INTO " + TABLE_NAME + " ( " +
					USER + ", " + KEYWORD + ", " + UPDATE_TIME + " ) VALUES ( ?, ?, ? )";

	//删表语句
	static final String SQL_DROP =
			"DROP TABLE IF EXISTS " + TABLE_NAME;
}
