/*
 * Holds one history row, filled either from a Cursor or through setters. Each setter stores the
 * value in its field and also in a ContentValues copy, so getContentValues holds exactly the
 * columns set so far. listFromCursor turns a whole result set into a list.
 */
package com.ll.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ll.data.database.table.HistoryTable;

import java.util.ArrayList;
import java.util.List;

public class History {

	public History(){}
	public History(Cursor cursor) {
		this(cursor, false);
	}

	/**
	 * 使用join查询的时候，将要返回的字段使用别名（表名加"_"前缀），
	 * 此时prependTableName传true。
	 */
	public History(Cursor cursor, boolean prependTableName) {
		// With prependTableName true the columns are looked up as "history__id", "history_user"
		// and so on, matching aliases produced by a join.
		String alias = prependTableName ? HistoryTable.TABLE_NAME + "_" : "";
		setRowId(cursor.getLong(cursor.getColumnIndex(alias + HistoryTable._ID)));
		setUser(cursor.getString(cursor.getColumnIndex(alias + HistoryTable.USER)));
		setKeyword(cursor.getString(cursor.getColumnIndex(alias + HistoryTable.KEYWORD)));
		// update_time is read as a long and then widened to double by the setter.
		setUpdateTime(cursor.getLong(cursor.getColumnIndex(alias + HistoryTable.UPDATE_TIME)));
	}

	private ContentValues mValues = new ContentValues();

	public ContentValues getContentValues() {
		return mValues;
	}

	private long mRowId;

	public Long getRowId() {
		return mRowId;
	}

	public void setRowId(long _id) {
		this.mRowId = _id;
		mValues.put(HistoryTable._ID, _id);
	}

	private String mUser;
	public void setUser(String user){
		this.mUser = user;
		mValues.put(HistoryTable.USER, user);
	}
	public String getUser(){
		return mUser;
	}

	private String mKeyword;
	public void setKeyword(String keyword){
		this.mKeyword = keyword;
		mValues.put(HistoryTable.KEYWORD, keyword);
	}
	public String getKeyword(){
		return mKeyword;
	}

	private double mUpdateTime;
	public void setUpdateTime(double update_time){
		this.mUpdateTime = update_time;
		mValues.put(HistoryTable.UPDATE_TIME, update_time);
	}
	public double getUpdateTime(){
		return mUpdateTime;
	}

	public static List<History> listFromCursor(Cursor cursor) {
		List<History> list = new ArrayList<History>();
		// A null or empty cursor yields an empty list; the cursor is left past its last row and is
		// not closed here.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				list.add(new History(cursor));
			} while (cursor.moveToNext());
		}
		return list;
	}
}
