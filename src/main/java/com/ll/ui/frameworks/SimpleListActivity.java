package com.ll.ui.frameworks;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The plain-ListView twin of {@link SimplePullListActivity}: the content view is a single
 * ListView filling the screen, reachable through {@link #getListView()} right after
 * super.onCreate.
 */
public abstract class SimpleListActivity extends BaseActivity {

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setSelector(new ColorDrawable(0));
        setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }
}
