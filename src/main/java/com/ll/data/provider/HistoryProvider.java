package com.ll.data.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ll.data.database.HistoryDatabase;
import com.ll.data.database.table.HistoryTable;

import java.util.ArrayList;
import java.util.List;

public class HistoryProvider extends ContentProvider {
	public static final String AUTHORITY = "com.ll.data.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	public static final Uri HISTORY_CONTENT_URI =  Uri.withAppendedPath(AUTHORITY_URI, HistoryTable.TABLE_NAME);

	private static final int HISTORY_DIR = 0;
	private static final int HISTORY_ID = 1;
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// "history" maps to the whole table and "history/5" to the row with _id 5; "#" matches
		// only digits, so "history/abc" falls to NO_MATCH.
		URI_MATCHER.addURI(AUTHORITY, HistoryTable.TABLE_NAME, HISTORY_DIR);
		URI_MATCHER.addURI(AUTHORITY, HistoryTable.TABLE_NAME + "/#",
				HISTORY_ID);
	}

	public static final class HistoryContent implements BaseColumns {
		public static final String CONTENT_PATH = HistoryTable.TABLE_NAME;

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd."
				+ "history_database."
				+ "history";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd." + "history_database." + "history";
	}

	private HistoryDatabase mDatabase;

	@Override
	public final boolean onCreate() {
		mDatabase = new HistoryDatabase(getContext());
		return true;
	}

	@Override
	public final String getType(Uri uri) {
		String MIME = null;
		switch (URI_MATCHER.match(uri)) {
		case HISTORY_DIR:
			MIME = HistoryContent.CONTENT_TYPE;
			break;
		case HISTORY_ID:
			MIME = HistoryContent.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return MIME;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

		SQLiteDatabase dbConnection = mDatabase.getReadableDatabase();

		// An optional limit query parameter, as in ".../history?limit=20", becomes the SQL LIMIT;
		// without it the value is null and no limit applies.
		String limit = uri.getQueryParameter("limit");

		// *****判断查询表*****
		switch (URI_MATCHER.match(uri)) {
		case HISTORY_DIR:
			break;
		case HISTORY_ID:
			// The builder ANDs this condition with any caller selection, so ".../history/5" with
			// selection "user=?" returns row 5 only if it also matches that user.
			sqLiteQueryBuilder.appendWhere(HistoryTable._ID + "="
					+ uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI:" + uri);
		}

		sqLiteQueryBuilder.setTables(HistoryTable.TABLE_NAME);

		Cursor cursor = sqLiteQueryBuilder.query(dbConnection, projection,
				selection, selectionArgs, null, null, sortOrder, limit);

		// 确保即使cursor没有查询到数据，仍能正确的获取到notification，
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {

		Uri newUri = null;

		// 启动数据库事务
		// *****判断插入表*****
		SQLiteDatabase dbConnection = mDatabase.getWritableDatabase();

		try {
			dbConnection.beginTransaction();
			switch (URI_MATCHER.match(uri)) {
			case HISTORY_DIR:
			// A URI ending in an id still inserts a new row; the id in it is ignored and SQLite
			// assigns a fresh one.
			case HISTORY_ID:
				long historyId = dbConnection.insertOrThrow(
						HistoryTable.TABLE_NAME, null, values);

				newUri = ContentUris.withAppendedId(HISTORY_CONTENT_URI,
						historyId);

				getContext().getContentResolver().notifyChange(newUri, null);

				dbConnection.setTransactionSuccessful();
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
			}
		} catch (Exception e) {
			// Every failure, including the unsupported-URI exception thrown above, is caught here.
			// insert then returns null instead of throwing, and endTransaction rolls the insert
			// back.
			e.printStackTrace();
			return null;
		} finally {
			dbConnection.endTransaction();
		}

		return newUri;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updateCount = 0;

		SQLiteDatabase dbConnection = mDatabase.getWritableDatabase();
		List<Uri> joinNotificationUris = new ArrayList<Uri>();
		try {
			dbConnection.beginTransaction();
			// *****判断更新表*****
			switch (URI_MATCHER.match(uri)) {
			case HISTORY_DIR:
				updateCount = dbConnection.update(HistoryTable.TABLE_NAME,
						values, selection, selectionArgs);
				dbConnection.setTransactionSuccessful();
				break;

			case HISTORY_ID:
				long historyId = ContentUris.parseId(uri);
				// For id 7 and selection "keyword=?" this builds "_id=7 AND (keyword=?)", keeping
				// the caller's arguments bound to their own placeholders.
				selection = HistoryTable._ID
						+ "="
						+ historyId
						+ (TextUtils.isEmpty(selection) ? "" : " AND ("
								+ selection + ")");
				updateCount = dbConnection.update(HistoryTable.TABLE_NAME,
						values, selection, selectionArgs);
				dbConnection.setTransactionSuccessful();
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
			}
		} finally {
			// Unlike insert, an unsupported URI still throws out of update after this rollback.
			dbConnection.endTransaction();
		}

		if (updateCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			for (Uri joinUri : joinNotificationUris) {
				getContext().getContentResolver().notifyChange(joinUri, null);
			}
		}

		return updateCount;
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {

		int deleteCount = 0;

		SQLiteDatabase dbConnection = mDatabase.getWritableDatabase();
		List<Uri> joinNotificationUris = new ArrayList<Uri>();
		try {
			dbConnection.beginTransaction();
			// *****判断删除表*****
			switch (URI_MATCHER.match(uri)) {
			case HISTORY_DIR:
				deleteCount = dbConnection.delete(HistoryTable.TABLE_NAME,
						selection, selectionArgs);
				dbConnection.setTransactionSuccessful();
				break;
			case HISTORY_ID:
				// Single-row delete uses only the id from the URI; any selection and arguments
				// passed in are ignored.
				deleteCount = dbConnection.delete(HistoryTable.TABLE_NAME,
						HistoryTable.WHERE_ID_EQUALS,
						new String[] { uri.getLastPathSegment() });
				dbConnection.setTransactionSuccessful();
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
			}
		}

		finally {
			dbConnection.endTransaction();
		}

		// Observers are notified only when rows actually changed, so a delete that matches nothing
		// sends no notification.
		if (deleteCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			for (Uri joinUri : joinNotificationUris) {
				getContext().getContentResolver().notifyChange(joinUri, null);
			}
		}

		return deleteCount;
	}
}
