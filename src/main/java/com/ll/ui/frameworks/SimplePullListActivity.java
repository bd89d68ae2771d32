/*
 * Base for activities that show a single pull-to-refresh list. onCreate inflates
 * getLayoutResource(), registers this class as the refresh listener and hides the sub title bar. A
 * pull down calls loadData(), which subclasses override to start loading; they then call
 * loadDataFinish() to close the indicator. showEmptyView drives the empty state by toggling the
 * plain R.id.empty view and, when the layout has R.id.emptyFragment, an EmptyViewController
 * created lazily through onCreateEmptyViewController.
 */
package com.ll.ui.frameworks;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.R;
import com.ll.ui.controllers.EmptyViewController;

public abstract class SimplePullListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {


    private PullToRefreshListView listView;
    private View emptyView;
    private View titleBar;

    /**
     * override this method to load data with activity
     */
    protected void loadData() {
        // The default load only hides the empty state; overriding code decides when to show it.
        showEmptyView(false);
    }

    protected void showEmptyView(boolean show) {
        if (emptyView != null) {
            // INVISIBLE rather than GONE, so the view keeps its layout space.
            emptyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        EmptyViewController controller = getEmptyViewController();
        if (controller != null) {
            controller.show(show);
        }
    }

    private EmptyViewController emptyViewController;

    private EmptyViewController getEmptyViewController() {
        // Built on first use; without an emptyFragment view it stays null and the lookup repeats
        // on each call.
        if (emptyViewController == null && findView(R.id.emptyFragment) != null) {
            emptyViewController = onCreateEmptyViewController(findView(R.id.emptyFragment));
        }
        return emptyViewController;
    }

    /**
     * provide default behavior
     */
    public EmptyViewController onCreateEmptyViewController(View rootView) {
        // Fallback state with a fixed title and a blank subtitle and button; performNext does
        // nothing, so override this method to offer an action.
        return new EmptyViewController(rootView) {

            @Override
            public String getTitle() {
                return "暂无信息";
            }

            @Override
            public String getSubTitle() {
                return "";
            }

            @Override
            public String getButtonText() {
                return "";
            }

            @Override
            public void performNext() {
                //no operation here
            }
        };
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());


        listView = findView(R.id.refreshListView);
        // A transparent selector removes the highlight on pressed rows.
        listView.getRefreshableView().setSelector(new ColorDrawable(0));
        listView.setOnRefreshListener(this);

        emptyView = findView(R.id.empty);

        titleBar = findView(R.id.subTitleBar);
        // Activities always hide the layout's sub title bar.
        titleBar.setVisibility(View.GONE);
    }

    protected int getLayoutResource() {
        return R.layout.com_pull_list_layout;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    /**
     * Pulling up does nothing by default.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    public PullToRefreshListView getPullToRefreshListView() {
        return listView;
    }


}
