/*
 * Shows a company's job postings in a pull-to-refresh list split into three status tabs, and lets
 * each row be edited, refreshed, brought online, taken offline or deleted. onActivityCreated
 * builds the title bar, empty view and list settings, wires the tabs, then calls loadDataAndPull.
 * loadData either creates the adapter and request parameters, fetches with the current parameters,
 * or restores a saved scroll position. fetchData sends the shared static parameter map and either
 * replaces or appends rows depending on the page counter, which it rolls back on failure.
 * PositionsAdapter turns row button taps into PositionManageRequest calls, and each success resets
 * to page 1 and reloads.
 */
package com.ll.ui.enterprise.tab.positions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.R;
import com.ll.response.PositionResponse;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.enterprise.NewPositionActivity;
import com.ll.ui.enterprise.tab.positions.views.PositionView;
import com.ll.ui.enterprise.tab.talents.BaseTalentsFragment;
import com.ll.ui.frameworks.SimplePullListFragment;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.tab.work.WorkDetailActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.Position;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BaseRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import java.util.HashMap;

public class PositionsFragment extends SimplePullListFragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned in onActivityCreated, so it refers to the most recently created fragment of this
     * class.
     */
    public static PositionsFragment instance;

    /**
     * Static, so its entries outlive any one fragment and are shared by every instance;
     * buildParams fills it on first load, tab clicks change position_status, and the paging code
     * keeps its page entry equal to the page field.
     */
    private static HashMap<String, String> params = new HashMap<String, String>();

    /**
     * 1 is the left tab, 2 the right tab, anything else the middle tab; findViews, onClickMiddle
     * and onClickRight all branch on this value.
     */
    private int tabIndex = 1;

    private static String title = "暂无数据";
    private static String leftTabText = "招聘中";
    private static String rightTabText = "已下线";
    private static String middleTabText = "审核中";

    //空页面控制器
    private EmptyViewController emptyViewController;

    private TitleController titleController;

    private PositionsAdapter adapter;
    /**
     * List scroll state captured in onDestroyView; while it is non-null, loadData restores it
     * instead of fetching, and pull gestures and successful row actions set it back to null.
     */
    private Parcelable state;

    private TextView recruiting;
    private TextView offline;
    private TextView auditing;

    private LinearLayout layoutMiddleTab;
    private View separateLine;

    ChooseTitleWebActivity.Selection selection;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance = this;

        prepareTitleController();

        initEmptyView();

        configureViewAttr();

        findViews();

        loadDataAndPull();
    }

    @Override
    public TitleController getTitleController() {
        return titleController;
    }

    private void prepareTitleController() {
        titleController = new TitleController(getActivity(), findView(R.id.subTitleBar));
        titleController.setTitleLeft(0, null);
        titleController.setTitleText("职位管理");
        titleController.setTitleRight("发布职位", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPositionActivity.actionNewPosition(getActivity(), "");
            }
        });
    }

    private void initEmptyView() {
        // The empty view always shows the static title with no subtitle or button text, and its
        // action opens the new-position screen with an empty argument.
        emptyViewController = new EmptyViewController(findView(R.id.emptyFragment)) {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getSubTitle() {
                return null;
            }

            @Override
            public String getButtonText() {
                return null;
            }

            @Override
            public void performNext() {
                NewPositionActivity.actionNewPosition(getActivity(), "");
            }
        };
        // Starts hidden; fetchData shows it while the adapter is empty and hides it once rows
        // arrive.
        emptyViewController.show(false);
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (adapter == null) {
            adapter = new PositionsAdapter(getContext());
            bindAdapter();
            buildParams();
            fetchData();
        } else {
            if (state == null) {
                fetchData();
            } else {
                getPullToRefreshListView().getRefreshableView().onRestoreInstanceState(state);
                bindAdapter();
                // Ends the load without a network call, because the adapter still holds the rows
                // it had before the view was destroyed.
                loadDataFinish();
            }
        }
    }

    /**
     * Current page number, mirrored as a string under the page key of params; pull-up increments
     * it before the request and a failed request decrements it again.
     */
    private int page = 1;

    private void fetchData() {
        getTitleController().setProgress(0);

        // Only an empty list shows the empty view here, so a pull-up over existing rows leaves
        // them visible.
        if (adapter.getCount() == 0) {
            emptyViewController.show(true);
        }

        // The request class comes from BaseTalentsFragment and receives the shared params map, so
        // whatever tab filter and page it holds at this moment decide the results.
        getSpiceManager().execute(new BaseTalentsFragment.PositionsRequest(params),
                new BaseListener<PositionResponse>() {
                    @Override
                    protected void onSuccess(PositionResponse positionsResponse) {
                        super.onSuccess(positionsResponse);

                        // Page 1 replaces the rows so a refresh or tab switch does not stack
                        // duplicates; later pages are appended below the existing ones.
                        if (page == 1) {
                            adapter.refill(positionsResponse.positions);
                        } else {
                            adapter.appendAll(positionsResponse.positions);
                        }

                        // Hides the empty view only when rows exist, so an empty first page keeps
                        // the view shown earlier in fetchData.
                        if (adapter.getCount() != 0) {
                            emptyViewController.show(false);
                        }

                    }

                    @Override
                    public void onFinish(PositionResponse baseResponse, SpiceException error) {
                        super.onFinish(baseResponse, error);
                        getTitleController().setProgress(100);
                        // Undoes a failed pull-up: for example, pulling up from page 2 sets page
                        // to 3; if the response is null or not successful, page goes back to 2 and
                        // params holds "2", so the next pull-up asks for page 3 again. Page 1 is
                        // never decremented.
                        if ((baseResponse == null || !baseResponse.isSuccess()) && page > 1) {
                            params.put("page", String.valueOf(--page));
                        }
                        loadDataFinish();
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab views are null until findViews runs, so each save is guarded.
        if (recruiting != null)
            outState.putParcelable("recruiting", recruiting.onSaveInstanceState());
        if (offline != null)
            outState.putParcelable("offline", offline.onSaveInstanceState());
        if (auditing != null)
            outState.putParcelable("auditing", auditing.onSaveInstanceState());
    }

    /**
     * Labels the tabs, shows the middle tab and its separator, marks the tab matching tabIndex as
     * selected, and installs the tab click handlers.
     */
    private void findViews() {
        recruiting = findView(R.id.leftTab);
        offline = findView(R.id.rightTab);
        auditing = findView(R.id.middleTab);

        layoutMiddleTab = findView(R.id.layout_middleTab);
        separateLine = findView(R.id.separate_line);

        layoutMiddleTab.setVisibility(View.VISIBLE);//显示审核中TAB
        separateLine.setVisibility(View.VISIBLE);

        recruiting.setText(leftTabText);
        offline.setText(rightTabText);
        auditing.setText(middleTabText);

        // Selection follows tabIndex rather than defaulting to the left tab, so a recreated view
        // keeps the tab chosen before.
        if (tabIndex == 1) {
            recruiting.setSelected(true);
            offline.setSelected(false);
            auditing.setSelected(false);
        } else if (tabIndex == 2) {
            offline.setSelected(true);
            recruiting.setSelected(false);
            auditing.setSelected(false);
        } else {
            auditing.setSelected(true);
            offline.setSelected(false);
            recruiting.setSelected(false);
        }
        // Each tab handler follows the same order: mark the tab selected, store tabIndex, set the
        // position_status filter, reset page to 1 in both the field and params, clear the adapter,
        // then fetch.
        recruiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recruiting.setSelected(true);
                offline.setSelected(false);
                auditing.setSelected(false);
                tabIndex = 1;
                // Same filter value that buildParams sets as the default, matching the initial
                // tabIndex of 1.
                params.put("position_status", "CHECK_SUCCESS");
                page = 1;
                params.put("page", "1");
                // Clearing first makes adapter.getCount() zero, so fetchData shows the empty view
                // until the new tab's rows arrive.
                if (adapter != null)
                    adapter.clear();
                fetchData();
            }
        });
        offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offline.setSelected(true);
                recruiting.setSelected(false);
                auditing.setSelected(false);
                tabIndex = 2;
                params.put("position_status", "PAUSE");
                page = 1;
                params.put("page", "1");
                if (adapter != null)
                    adapter.clear();
                fetchData();
            }
        });
        auditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auditing.setSelected(true);
                recruiting.setSelected(false);
                offline.setSelected(false);
                tabIndex = 3;
                // Two status values joined by a comma, so this tab's single request covers both.
                params.put("position_status", "WAIT_CHECK,CHECK_FAILED");
                page = 1;
                params.put("page", "1");
                if (adapter != null)
                    adapter.clear();
                fetchData();
            }
        });

    }

    /**
     * Only fills the map when a company is stored; otherwise params stays as it was and the
     * request goes out without company_id, pageSize, page or a status filter. Each page asks for
     * 10 rows.
     */
    private void buildParams() {
        if (UserStorage.get().getCompany() != null) {
            params.put("company_id", UserStorage.get().getCompany()._id);
            params.put("pageSize", "10");
            params.put("page", "1");
            params.put("position_status", "CHECK_SUCCESS");
        }
    }

    private void configureViewAttr() {
        // Converts an 8dp gap into pixels for the current screen; on a display with density 2.0
        // this gives 16 pixels.
        getPullToRefreshListView().getRefreshableView().setDividerHeight(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        getPullToRefreshListView().getRefreshableView().setHeaderDividersEnabled(false);
        getPullToRefreshListView().getRefreshableView().setVerticalScrollBarEnabled(true);

        getPullToRefreshListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the row up through the list rather than the adapter, so the list itself resolves
        // the position, including any header rows it holds.
        Position thisPosition = (Position) parent.getItemAtPosition(position);
        WorkDetailActivity.actionShowDetail(getActivity(), thisPosition._id, thisPosition.position_name, "4");
    }

    @Override
    public void onDestroyView() {
        unbindAdapter();
        state = getPullToRefreshListView().getRefreshableView().onSaveInstanceState();
        onSaveInstanceState(new Bundle());
        super.onDestroyView();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.com_tab_pull_list_layout;
    }


    /**
     * Attaches the fragment's adapter to the pull list; loadData calls it both when the adapter is
     * new and when a saved state is restored.
     */
    protected void bindAdapter() {
        getPullToRefreshListView().setAdapter(adapter);
    }

    /**
     * Detaching in onDestroyView releases the list view from the adapter, which lives on in the
     * fragment for the next view.
     */
    protected void unbindAdapter() {
        getPullToRefreshListView().setAdapter(null);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        state = null;
        page = 1;
        params.put("page", String.valueOf(1));
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        state = null;
        params.put("page", String.valueOf(++page));
        loadData();
    }

    /**
     * Inner class so its callbacks can read tabIndex, params, page and the spice manager of the
     * enclosing fragment; it registers itself as the callback of every row view it binds.
     */
    public class PositionsAdapter extends BaseArrayAdapter<Position> implements PositionView.Callback {

        public PositionsAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(LayoutInflater inflater, int position, Position item, ViewGroup parent) {
            // Always builds a new PositionView; the row's content and callback are set in
            // bindView.
            return new PositionView(getContext());
        }

        @Override
        protected void bindView(int position, Position item, View view) {
            super.bindView(position, item, view);
            ((PositionView) view).setCallback(this);
            ((PositionView) view).fillData(item);
        }

        /**
         * Opens the editor with the position's id, category, title and name, plus the whole
         * position serialized to a JSON string by fastjson.
         */
        @Override
        public void onClickLeft(Position position) {
            NewPositionActivity.actionNewPosition(getActivity(), position._id,
                    position.position_category, position.position_title, position.position_name,
                    JSONObject.toJSONString(position));
        }

        @Override
        public void onClickMiddle(final Position item) {
            getTitleController().setProgress(0);

            if (tabIndex == 1) {
                getSpiceManager().execute(new PositionManageRequest(PositionManageRequest.RequestType.REFRESH,
                                item._id, null),
                        new BaseListener<BaseResponse>() {
                            @Override
                            protected void onSuccess(BaseResponse baseResponse) {
                                super.onSuccess(baseResponse);
                                toast("操作成功");

                                // After a successful action the list is reloaded from page 1;
                                // clearing state forces a fetch instead of a scroll restore.
                                state = null;
                                page = 1;
                                params.put("page", String.valueOf(1));
                                loadData();
                            }

                            @Override
                            public void onFinish(BaseResponse baseResponse, SpiceException error) {
                                super.onFinish(baseResponse, error);
                                getTitleController().setProgress(100);
                            }
                        });
            } else if (tabIndex == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage("确定上线?")
                        .setPositiveButton("上线", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request is sent only after the positive button; the negative
                                // button's handler does nothing, so the dialog just closes.
                                getSpiceManager().execute(new PositionManageRequest(
                                                PositionManageRequest.RequestType.ONLINE, item._id, null),
                                        new BaseListener<BaseResponse>() {
                                            @Override
                                            protected void onSuccess(BaseResponse baseResponse) {
                                                super.onSuccess(baseResponse);
                                                toast("操作成功");

                                                getTitleController().setProgress(100);

                                                state = null;
                                                page = 1;
                                                params.put("page", String.valueOf(1));
                                                loadData();
                                            }
                                        });
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                builder.create().show();
            }
        }

        @Override
        public void onClickRight(final Position item) {
            getTitleController().setProgress(0);

            if (tabIndex == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage("确定下线?")
                        .setPositiveButton("下线", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getSpiceManager().execute(new PositionManageRequest(
                                                PositionManageRequest.RequestType.OFFLINE, item._id, null),
                                        new BaseListener<BaseResponse>() {
                                            @Override
                                            protected void onSuccess(BaseResponse baseResponse) {
                                                super.onSuccess(baseResponse);
                                                toast("操作成功");

                                                getTitleController().setProgress(100);

                                                state = null;
                                                page = 1;
                                                params.put("page", String.valueOf(1));
                                                loadData();
                                            }
                                        });

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage("确定删除?")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete is the only action that also sends the company id, read
                                // from UserStorage when the button is pressed.
                                getSpiceManager().execute(new PositionManageRequest(
                                                PositionManageRequest.RequestType.DELETE, item._id,
                                                UserStorage.get().getCompany()._id),
                                        new BaseListener<BaseResponse>() {
                                            @Override
                                            protected void onSuccess(BaseResponse baseResponse) {
                                                super.onSuccess(baseResponse);
                                                toast("操作成功");

                                                getTitleController().setProgress(100);

                                                state = null;
                                                page = 1;
                                                params.put("page", String.valueOf(1));
                                                loadData();
                                            }
                                        });
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                builder.create().show();
            }
        }
    }

    /**
     * Generic action request: the RequestType picks the endpoint path and the constructor builds
     * the body from the ids given.
     */
    public static class PositionManageRequest extends BaseRequest<BaseResponse> {
        /**
         * Each constant overrides toString to return its endpoint path, and getUrl returns that
         * string.
         */
        public static enum RequestType {
            OFFLINE {
                @Override
                public String toString() {
                    return "/company/position_offline";
                }
            },
            ONLINE {
                @Override
                public String toString() {
                    return "/company/position_online";
                }
            },
            REFRESH {
                @Override
                public String toString() {
                    return "/company/position_refresh";
                }
            },
            DELETE {
                @Override
                public String toString() {
                    return "/company/position_delete";
                }
            }
        }

        private final RequestType type;

        public PositionManageRequest(RequestType type, String positionId, String companyId) {
            super(BaseResponse.class);

            this.type = type;

            HashMap<String, Object> param = new HashMap<String, Object>();
            // Null ids are left out of the map rather than sent as null; for example a REFRESH
            // with companyId null sends only position_id.
            if (positionId != null) {
                param.put("position_id", positionId);
            }
            if (companyId != null) {
                param.put("company_id", companyId);
            }
            setParam(param);
        }

        @Override
        public String getUrl() {
            return type.toString();
        }
    }
}
