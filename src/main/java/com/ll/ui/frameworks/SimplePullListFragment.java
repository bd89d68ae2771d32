/*
 * Fragment counterpart of SimplePullListActivity, built on StickyEventFragment. onCreateView
 * inflates getLayoutResource() and registers the root through setContentView so findView can
 * search it. It enables pulling from both ends and shows the sub title bar only when
 * ARG_SHOW_TITLE_BAR is true in the arguments. A pull down calls loadData(); subclasses load there
 * and call loadDataFinish() when done.
 */
package com.ll.ui.frameworks;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;

public abstract class SimplePullListFragment extends StickyEventFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Boolean argument key; if the arguments or the key are missing, the title bar stays hidden.
     */
    public static final String ARG_SHOW_TITLE_BAR = "arg_show_title_bar";
    private PullToRefreshListView listView;
    private View emptyView;
    private View titleBar;

    /**
     * override this method to load data
     */
    protected void loadData() {
        showEmptyView(false);
    }

    protected void showEmptyView(boolean show) {
        // Only the plain empty view is toggled; this class has no EmptyViewController.
        if (emptyView != null) {
            emptyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * show the refreshing indicator and call loadData()
     */
    public void loadDataAndPull() {
        getPullToRefreshListView().setRefreshing();
        loadData();
    }

    /**
     * call this method when data load finished.
     */
    protected void loadDataFinish() {
        getPullToRefreshListView().onRefreshComplete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResource(), container, false);
        // Must come before the findView calls below, which throw IllegalStateException when no
        // content view is set.
        setContentView(rootView);


        boolean showTitleBar = getArguments() != null && getArguments().getBoolean(ARG_SHOW_TITLE_BAR, false);

        listView = findView(R.id.refreshListView);
        listView.getRefreshableView().setSelector(new ColorDrawable(0));
        listView.setOnRefreshListener(this);
        // BOTH lets users pull up as well, but onPullUpToRefresh is empty unless a subclass
        // overrides it.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        emptyView = findView(R.id.empty);

        titleBar = findView(R.id.subTitleBar);
        if (showTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        return rootView;
    }

    protected int getLayoutResource() {
        return R.layout.com_pull_list_layout;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    public PullToRefreshListView getPullToRefreshListView() {
        return listView;
    }


}
