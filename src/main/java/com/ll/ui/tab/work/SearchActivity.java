package com.ll.ui.tab.work;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ll.R;
import com.ll.data.database.table.HistoryTable;
import com.ll.data.model.History;
import com.ll.data.provider.HistoryProvider;
import com.ll.ui.adapters.KeywordAdapter;
import com.ll.ui.frameworks.SimpleListActivity;
import com.ll.ui.views.OnSearchListener;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

public class SearchActivity extends SimpleListActivity implements
        LoaderManager.LoaderCallbacks {

    private static final String TAG = "SearchActivity";
    private static final String UNKNOWN = "unknown";

    private TextView clear;
    private LinearLayout footer;

    private KeywordAdapter keywordAdapter;
    private boolean isFooterViewAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareTitleBar();

        keywordAdapter = new KeywordAdapter(getActivity(), null, 0);

        footer = (LinearLayout) LayoutInflater.from(SearchActivity.this).inflate(R.layout.listview_footer_clear_history, null);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        clear = (TextView) footer.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear all history
                getListView().removeFooterView(footer);
                deleteAll();
            }
        });

        // set the history keyword item click listener
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof Cursor) {
                    Cursor cursor = (Cursor) item;
                    String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
                    EventBus.getDefault().postSticky(keyword);
                    finish();
                }
            }
        });

        // init loader for convenient use of ContentProvider
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void prepareTitleBar() {
        getTitleController().setSearchView(new OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                updateLocalRecords(keyword);
                EventBus.getDefault().postSticky(keyword);
                finish();
            }

            @Override
            public void onJump() {

            }

            @Override
            public void onClearSearch() {

            }
        });
        getTitleController().requestSearchViewFocus();
    }

    public static void actionSearch(Activity activity) {
        Intent intent = new Intent(activity, SearchActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String user = UserStorage.get().getUserId() == null ? UNKNOWN : UserStorage.get().getUserId();
        String selection = "user = ?";
        String[] selectionArgs = {user};

        Uri queryUri = HistoryProvider.HISTORY_CONTENT_URI.buildUpon().appendQueryParameter(
                "limit", "10").build();
        return new CursorLoader(getActivity(), queryUri, new String[]{"_id", "keyword"},
                selection, selectionArgs, "update_time DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;

        if (cursor.getCount() > 0 && !isFooterViewAdded) {
            getListView().addFooterView(footer, null, false);
            isFooterViewAdded = true;
            getListView().setAdapter(keywordAdapter);
        }

        keywordAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        keywordAdapter.swapCursor(null);
    }

    /**
     * Stores the keyword in the local search history, refreshing its update time
     * if it is already there.
     *
     * @param keyword The new keyword user has used to search.
     */
    private void updateLocalRecords(String keyword) {
        String user = UserStorage.get().getUserId() == null ? UNKNOWN : UserStorage.get().getUserId();
        // We need to check database to find out exact record to persist
        String selection = "user = ? AND keyword = ?";
        String[] selectionArgs = {user, keyword};
        Cursor cursor = getContentResolver().query(HistoryProvider.HISTORY_CONTENT_URI, HistoryTable.ALL_COLUMNS,
                selection, selectionArgs, null);
        assert cursor != null;
        Log.i(TAG, "Found " + cursor.getCount() + " local entries. Computing updating solution...");

        History record = new History();
        record.setUser(user);
        record.setKeyword(keyword);
        record.setUpdateTime(System.currentTimeMillis());

        if (cursor.moveToNext()) {
            // If we found one we update it, which will move the updateTime
            getContentResolver().update(HistoryProvider.HISTORY_CONTENT_URI,
                    record.getContentValues(), selection, selectionArgs);
        } else {
            // otherwise add this new one.
            getContentResolver().insert(HistoryProvider.HISTORY_CONTENT_URI,
                    record.getContentValues());
        }
    }

    /**
     * @param cursor Cursor positioned on the history entry to delete.
     */
    private void delete(Cursor cursor) {
        String user = UserStorage.get().getUserId() == null ? UNKNOWN : UserStorage.get().getUserId();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String selection = "user = ? AND _id = ?";
        String[] selectionArgs = {user, String.valueOf(id)};
        int affectedRowCount = getContentResolver().delete(HistoryProvider.HISTORY_CONTENT_URI, selection, selectionArgs);
        Log.i(TAG, "delete " + affectedRowCount + " rows!");
    }

    private int getRecordsCount() {
        int count = 0;
        String user = UserStorage.get().getUserId() == null ? UNKNOWN : UserStorage.get().getUserId();
        String selection = "user = ?";
        String[] selectionArgs = {user};
        Cursor cursor = getContentResolver().query(HistoryProvider.HISTORY_CONTENT_URI,
                new String[]{"count(*) AS count"}, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        return count;
    }

    private void deleteAll() {
        String user = UserStorage.get().getUserId() == null ? UNKNOWN : UserStorage.get().getUserId();
        String selection = "user = ?";
        String[] selectionArgs = {user};
        int affectedRowCount = getContentResolver().delete(HistoryProvider.HISTORY_CONTENT_URI, selection, selectionArgs);
        Log.i(TAG, "delete " + affectedRowCount + " rows!");
    }
}
