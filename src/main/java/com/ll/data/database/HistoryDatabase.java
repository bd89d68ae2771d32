/*
 * Opens the SQLite file that stores search history, creating the history table on first use and,
 * on any version change, dropping and recreating it, so every stored row is lost.
 */
package com.ll.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ll.data.database.table.HistoryTable;

public class HistoryDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "history_database.db";

	/**
	 * Raising this value makes the helper call onUpgrade on installs that already have the file.
	 */
	private static final int DATABASE_VERSION = 1;

	public HistoryDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(HistoryTable.SQL_CREATE);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		upgrade(db, oldVersion, newVersion);
	}

	private final void dropTablesAndCreate(SQLiteDatabase db) {
		db.execSQL(HistoryTable.SQL_DROP);
		onCreate(db);
	}

	private void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTablesAndCreate(db);
	}
}
