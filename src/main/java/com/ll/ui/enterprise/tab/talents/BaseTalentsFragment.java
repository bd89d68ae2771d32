/*
 * Shows a pull-to-refresh, paged list of job applications for the signed-in company, and leaves
 * the title controller, views, default query keys and adapter to subclasses. Creating the view
 * sets up the title controller, list styling and subclass views. Activity creation loads positions
 * and starts the first load, which builds the shared params map and sends a JobOffersRequest
 * through the spice manager. The listener replaces rows on page 1 and appends them otherwise, then
 * sets up the empty view. The list state saved in onDestroyView lets a recreated view reuse the
 * existing adapter without a new request.
 */
package com.ll.ui.enterprise.tab.talents;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.R;
import com.ll.model.Apply;
import com.ll.request.JobOffersRequest;
import com.ll.response.ApplyResponse;
import com.ll.response.PositionResponse;
import com.ll.ui.LoginActivity;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.enterprise.NewPositionActivity;
import com.ll.ui.enterprise.tab.talents.resume.ResumeDetailActivity;
import com.ll.ui.frameworks.SimplePullListFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.Position;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BaseRequest;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseTalentsFragment extends SimplePullListFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "BaseTalentsFragment";
    /**
     * Filled by subclasses in loadPositions; fetchData and the empty-state prompt both branch on
     * its size.
     */
    protected List<Position> positions = new ArrayList<>();
    /**
     * Query sent with every request: buildParams seeds company_id, pageSize and page, subclasses
     * add their own keys, and paging rewrites page.
     */
    protected Map<String, String> params = new HashMap<>();
    protected TitleController titleController;
    protected EmptyViewController emptyViewController;
    protected BaseArrayAdapter adapter;
    protected TextView leftTab;
    protected TextView rightTab;
    protected ImageView imageViewNewMessageRightTab;
    /**
     * Current 1-based page, kept equal to the page entry in params and stepped back in onFinish
     * when a later page fails.
     */
    protected int page = 1;
    /**
     * List scroll state saved when the view is destroyed; while it is non-null, loadData restores
     * it instead of fetching.
     */
    private Parcelable state;

    public BaseTalentsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass inflates the layout before the list and the subclass views are
        // configured.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        prepareTitleController();
        configureViewAttr();
        findViews();
        return view;
    }

    protected abstract void prepareTitleController();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a business user id, the login screen is launched and the hosting activity is
        // finished.
        if (UserStorage.get().getBussinessUserId() == null) {
            LoginActivity.actionLogin(getActivity(), null);
            getActivity().finish();
        }
        loadPositions();
        loadDataAndPull();
    }

    protected abstract void loadPositions();

    @Override
    public TitleController getTitleController() {
        return titleController;
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (UserStorage.get().getBussinessUserId() == null) {
            LoginActivity.actionLogin(getActivity(), null);
            getActivity().finish();
        }
        // First load: the adapter is created and attached and params are built once, then page 1
        // is fetched.
        if (adapter == null) {
            adapter = createAdapter();
            bindAdapter();
            buildParams();
            fetchData();
        } else {
            // The adapter outlived a view rebuild. With no saved state (after a reload or paging)
            // the data is fetched again; otherwise the old rows and scroll position come back
            // without a request.
            if (state == null) {
                fetchData();
            } else {
                getPullToRefreshListView().getRefreshableView().onRestoreInstanceState(state);
                bindAdapter();
                loadDataFinish();
                if (adapter.getCount() == 0) {
                    emptyViewController.show(true);
                }
            }
        }
    }

    //重载数据
    protected void reloadData() {
        // Clearing state makes loadData fetch, and page 1 makes the listener replace the rows
        // instead of appending.
        state = null;
        page = 1;
        params.put("page", "1");
        loadData();
    }

    protected BaseRequest createRequest() {
        return new JobOffersRequest(params);
    }

    protected abstract void findViews();

    protected abstract void configDefaultParams();

    protected abstract BaseArrayAdapter createAdapter();

    protected BaseListener createListener() {
        return new BaseListener<ApplyResponse>() {
            @Override
            protected void onSuccess(ApplyResponse applyResponse) {
                super.onSuccess(applyResponse);
                if (adapter == null) {
                    adapter = createAdapter();
                    getPullToRefreshListView().setAdapter(adapter);
                }
                // Page 1 replaces the rows and later pages append; for example, pulling up from
                // page 1 requests page 2 and adds its rows below.
                if (page == 1) {
                    adapter.refill(applyResponse.applies);
                } else {
                    adapter.appendAll(applyResponse.applies);
                }
                if (adapter.getCount() != 0) {
                    emptyViewController.show(false);
                } else {
                    String title;
                    String subTitle;
                    String buttonText;
                    // When the list is empty and there is more than one position, the prompt
                    // points to talent search; otherwise it points to publishing a position.
                    if (positions.size() > 1) {
                        title = "还没有收到求职者的申请";
                        subTitle = "您可以先去";
                        buttonText = "搜人才";
                        emptyViewController.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SearchTalentsActivity.actionSearchTalents(BaseTalentsFragment.this.getContext());
                            }
                        });
                    } else {
                        title = "还没有招聘中的职位";
                        subTitle = "您需要先去";
                        buttonText = "发布职位";
                        emptyViewController.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NewPositionActivity.actionNewPosition(BaseTalentsFragment.this.getActivity(), "");
                            }
                        });
                    }
                    emptyViewController.setTitle(title);
                    emptyViewController.setSubTitle(subTitle);
                    emptyViewController.setButtonText(buttonText);
                    emptyViewController.show(true);
                }
            }

            @Override
            public void onFinish(ApplyResponse applyResponse, SpiceException e) {
                super.onFinish(applyResponse, e);
                BaseTalentsFragment.this.getTitleController().setProgress(100);
                // A missing or failed response for a later page steps page back, so the next
                // pull-up asks for that page again; for example, a failed page 3 resets page and
                // params to 2.
                if ((applyResponse == null || !applyResponse.isSuccess()) && page > 1) {
                    params.put("page", String.valueOf(--page));
                }
                loadDataFinish();
            }
        };
    }

    protected void fetchData() {
        getTitleController().setProgress(0);
        // With exactly one position, no request is sent: the list is cleared, the empty view is
        // shown and the refresh indicator is stopped.
        if (positions.size() == 1) {
            if (adapter != null) adapter.clear();
            emptyViewController.show(true);
            getTitleController().setProgress(100);
            getPullToRefreshListView().onRefreshComplete();
        } else {
            // The empty view stays up while no rows are loaded; onSuccess hides it once rows
            // arrive.
            if (adapter == null) {
                emptyViewController.show(true);
            } else if (adapter.getCount() == 0) {
                emptyViewController.show(true);
            }
            getSpiceManager().execute(createRequest(), createListener());
        }
    }

    protected void buildParams() {
        // Without a company, no keys are added, not even the subclass defaults from
        // configDefaultParams.
        if (UserStorage.get().getCompany() != null) {
            params.put("company_id", UserStorage.get().getCompany()._id);
            params.put("pageSize", "10");
            params.put("page", "1");
            configDefaultParams();
        }
    }

    private void configureViewAttr() {
        // Converts an 8dp divider to pixels for the current screen density.
        getPullToRefreshListView().getRefreshableView().setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        getPullToRefreshListView().getRefreshableView().setHeaderDividersEnabled(false);
        getPullToRefreshListView().setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached and the scroll state captured before the view goes, so loadData
        // can reattach and restore them.
        unbindAdapter();
        state = getPullToRefreshListView().getRefreshableView().onSaveInstanceState();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows that are not Apply are ignored; an Apply opens the applicant's resume by user id.
        if (item instanceof Apply) {
            Apply apply = (Apply) item;
            User user = apply.user;
            ResumeDetailActivity.actionDetail(getActivity(), user._id);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.com_tab_pull_list_layout;
    }

    protected void bindAdapter() {
        getPullToRefreshListView().setAdapter(adapter);
    }

    protected void unbindAdapter() {
        getPullToRefreshListView().setAdapter(null);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resets paging to page 1 and reloads, so the list is replaced.
        state = null;
        page = 1;
        params.put("page", String.valueOf(1));
        reloadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Advances page and params together, then fetches; onFinish undoes the step if the request
        // fails.
        state = null;
        params.put("page", String.valueOf(++page));
        loadData();
    }

    /**
     * Request for the company's positions at /company/positions, parsed as PositionResponse, with
     * the given params set on it.
     */
    public static class PositionsRequest extends BaseRequest<PositionResponse> {
        public PositionsRequest(HashMap<String, String> params) {
            super(PositionResponse.class);
            setParam(params);
        }

        @Override
        public String getUrl() {
            return "/company/positions";
        }
    }
}
