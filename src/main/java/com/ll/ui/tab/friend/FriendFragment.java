/*
 * Shows a paged list of users split into three tabs (nearby, same title, same hometown), with a
 * separate TabState in tabStates for each tab that has been opened. onActivityCreated picks the
 * starting tab from the "type" argument, then changeTab and loadTabState bind that tab's adapter.
 * The first visit to a tab triggers loadData, which builds a request in createRequestFromState and
 * hands the reply to FriendListener. FriendListener appends users, advances the page, and updates
 * the footer and empty view. The busy flag blocks overlapping loads, the handler rewrites the
 * footer text, and onStart/onStop use lastStop to reload after five minutes away or after the
 * stored user changes.
 */
package com.ll.ui.tab.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.App;
import com.ll.R;
import com.ll.manager.BaseLocationManager;
import com.ll.model.FriendUser;
import com.ll.request.FriendRequest;
import com.ll.request.FriendRequest.RequestType;
import com.ll.response.FriendResponse;
import com.ll.storage.City3Storage;
import com.ll.ui.LoginActivity;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.adapters.FriendArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.frameworks.BaseFragment;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.User;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BaseRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.response.UserResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class FriendFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Codes posted to the handler, each selecting the footer text: no more data, loading, or an
     * error message.
     */
    private static final int MSG_NO_MORE_DATA = 1;
    private static final int MSG_REFRESHING = 2;
    private static final int MSG_FAIL = 3;
    /**
     * Footer visibility threshold: the footer is shown only once the tab's adapter holds at least
     * this many items.
     */
    public static final int PAGE_COUNT = 10;
    /**
     * Request code passed to the title chooser and matched in onActivityResult.
     */
    private static final int REQ_CHOOSE_TITLE = 0;
    private PullToRefreshListView pullListView;
    /**
     * True from loadData until onSuccess, onFinish or onLoadFinish resets it; while set,
     * scroll-triggered loads, footer taps and tab switches are ignored.
     */
    private boolean busy;
    private TextView listFooterView;
    private ImageView emptyView;

    /**
     * The current tab; NEARBY unless the "type" argument names another RequestType.
     */
    private RequestType type = RequestType.NEARBY;
    /**
     * TabState for each tab visited, created lazily in loadTabState; reloadData, loadData and
     * createRequestFromState dereference tabStates.get(type) directly, so loadTabState must have
     * run for the current type first.
     */
    private Map<RequestType, TabState> tabStates = new HashMap<RequestType, TabState>();
    /**
     * Adapter currently bound to the list; loadTabState replaces it with the selected tab's
     * adapter.
     */
    private BaseArrayAdapter adapter;
    /**
     * Time of the last onStop in milliseconds; 0 means no pending reload, and 1 is a marker that
     * makes the five-minute check in onStart pass.
     */
    private long lastStop;
    /**
     * Set when a user row opens the detail screen so that scrolling does not start loads; cleared
     * in onStart.
     */
    private boolean leaving;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        setContentView(view);

        pullListView = findView(R.id.refreshListView);
        pullListView.setOnRefreshListener(this);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // A ColorDrawable of 0 is fully transparent, so pressed rows show no selector highlight.
        pullListView.getRefreshableView().setSelector(new ColorDrawable(0));
        pullListView.setOnItemClickListener(this);

        // 加载更多，使用footer实现
        listFooterView = new TextView(getContext());
        // This id lets onClick route footer taps to loadData.
        listFooterView.setId(android.R.id.button3);
        listFooterView.setOnClickListener(this);
        listFooterView.setText(R.string.pull_to_refresh_refreshing_label);
        listFooterView.setGravity(Gravity.CENTER);
        // Height is 48 times App.getDip1(), truncated to int.
        listFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (App.getDip1() * 48)));
        pullListView.getRefreshableView().addFooterView(listFooterView);
        pullListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last item is visible; the totalItemCount check
                // skips calls made while the list reports no items.
                if (!leaving && !busy) {
                    // We take the last son in the scrollview
                    if (totalItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        loadData();
                    }
                }
            }
        });

        // Placeholder adapter; loadTabState later replaces it with the adapter of the tab being
        // shown.
        if (adapter == null) {
            adapter = createArrayAdapter();
        }

        findView(R.id.textViewWaitYou).setOnClickListener(this);
        findView(R.id.textViewSuitYou).setOnClickListener(this);
        findView(R.id.textViewAllWorks).setOnClickListener(this);

        // A non-null "type" argument hides the title bar; the tab itself is selected in
        // onActivityCreated.
        Bundle arguments = getArguments();
        if (null != arguments) {
            String typeString = arguments.getString("type");
            title = arguments.getString("title");
            if (null != typeString) {
                findView(R.id.titleBar).setVisibility(View.GONE);
            }
        }

        // Texts depend on login and tab: a logged-out user on the title or hometown tab gets a
        // login prompt, while others get a "no users found" message with a button to pick a
        // hometown or an industry, and no button on NEARBY.
        emptyViewController = new EmptyViewController(findView(R.id.emptyFragment)) {
            @Override
            public String getTitle() {
                if (UserStorage.get().isLoginValid() || FriendRequest.RequestType.NEARBY.equals(type)) {
                    return "没有找到相关用户";
                } else {
                    return "登录/注册后才能看到相关内容";
                }
            }

            @Override
            public String getSubTitle() {
                if (UserStorage.get().isLoginValid() || FriendRequest.RequestType.NEARBY.equals(type)) {
                    return "";
                } else {
                    return "快去登录吧";
                }
            }

            @Override
            public String getButtonText() {
                if (UserStorage.get().isLoginValid() || FriendRequest.RequestType.NEARBY.equals(type)) {
                    if (FriendRequest.RequestType.SAME_HOMETOWN.equals(type)) {
                        return "选择家乡";
                    } else if (FriendRequest.RequestType.SAME_TITLE.equals(type)) {
                        return "选择行业";
                    } else {
                        return "";
                    }
                } else {
                    return "登录/注册";
                }
            }

            @Override
            public void performNext() {
                // Both tabs demand the stricter isPersonalUserLoginValid, else they open login.
                // Hometown picks an area and sends it as a profile update; title opens the
                // chooser, whose reply arrives in onActivityResult. NEARBY does nothing.
                switch (type) {
                    case SAME_HOMETOWN:
                        if (!UserStorage.get().isPersonalUserLoginValid()) {
                            LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
                        } else {
                            City3Storage.get().pickArea(getActivity(), new City3Storage.Callback() {
                                @Override
                                public void picked(String name, FriendUser.ExpectedLocation selection) {
                                    // Update parameters: user id, the picked province, city and
                                    // area ids, and the picked display name as location.
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("user_id", UserStorage.get().getUserId());
                                    params.put("province_id", selection.province_id);
                                    params.put("city_id", selection.city_id);
                                    params.put("area_id", selection.area_id);
                                    params.put("location", name);

                                    performUpdateResume(params);
                                }
                            });
                        }
                        break;
                    case SAME_TITLE:
                        if (!UserStorage.get().isPersonalUserLoginValid()) {
                            LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
                        } else {
                            ChooseTitleWebActivity.actionChooseTitle(getActivity(), REQ_CHOOSE_TITLE, false, false, "所在行业");
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        return view;
    }

    protected int getLayoutResource() {
        return R.layout.ll_friend_fragment;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and stores the scroll position of the current tab so a recreated
        // view can restore it.
        unbindAdapter();

        saveHistoryPositionForCurrentTab();

        super.onDestroyView();
    }

    /**
     * Skipped for a tab not yet loaded; the saved state is reapplied by restoreHistoryPosition and
     * dropped when a first page is reloaded.
     */
    private void saveHistoryPositionForCurrentTab() {
        if (tabStates.containsKey(type)) {
            TabState tabsState = tabStates.get(type);
            tabsState.listState = getPullListView().getRefreshableView().onSaveInstanceState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        titleController = new TitleController(getActivity(), findView(R.id.titleBar));

        Bundle arguments = getArguments();
        // Enum.valueOf throws IllegalArgumentException if the string is not a RequestType constant
        // name.
        String typeString = arguments.getString("type");
        if (null != typeString) {
            type = Enum.valueOf(FriendRequest.RequestType.class, typeString);
        }

        // changeTab must run first: it sets the type field, which createArrayAdapter reads when
        // loadTabState builds a new tab's adapter.
        changeTab(type);
        loadTabState(type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CHOOSE_TITLE:
                // Only the first selection is used; its id is sent as the profile's title.
                if (null != data && resultCode == Activity.RESULT_OK) {
                    ChooseTitleWebActivity.Selection[] selections = ChooseTitleWebActivity.parseResultJson(data.getStringExtra("result"));

                    if (null != selections && selections.length > 0) {
                        ChooseTitleWebActivity.Selection selection = selections[0];

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", UserStorage.get().getUserId());
                        params.put("title", selection.id);

                        performUpdateResume(params);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // registerSticky delivers any sticky UserProfileUpdatedEvent to onEvent during
        // registration, before the reload checks below.
        leaving = false;
        isAtFront = true;

        EventBus.getDefault().registerSticky(this);

        // A user update after the last stop sets the marker 1: e.g. stopped at T, user saved at
        // T+10s, so now − 1 is far over five minutes and the list reloads.
        if (UserStorage.getLastUpdateTime() > lastStop) {
            // 如果用户登录信息被更新了
            lastStop = 1;
        }

        long now = System.currentTimeMillis();
        // 5 * 60 * 1000 = 300000 ms; a lastStop of 0 never reloads, and the value is cleared after
        // a reload.
        if (lastStop != 0 && (now - lastStop) > 5 * 60 * 1000) {
            reloadData();
            lastStop = 0;
        }
    }


    @Override
    public void onStop() {
        // Stops events and toasts, records the stop time, and onLoadFinish clears busy and the
        // pull-to-refresh indicator.
        EventBus.getDefault().unregister(this);
        isAtFront = false;

        lastStop = System.currentTimeMillis();
        onLoadFinish();

        super.onStop();
    }

    // ------------------------------------ Tab logic

    private class TabState {
        /**
         * page is the next page to request, starting at 1; listState is the saved scroll position,
         * or null.
         */
        public int page;
        public FriendArrayAdapter tabAdapter;
        public Parcelable listState;
    }

    /**
     * Resetting to page 1 makes onSuccess clear the adapter before appending, so the list is
     * replaced rather than extended.
     */
    void reloadData() {
        tabStates.get(type).page = 1;
        loadData();
    }

    protected void loadData() {
        // Marks busy, sets footer visibility and the loading text, then sends the request; if
        // createRequestFromState returns null, onLoadFinish clears busy at once.
        busy = true;
        showFooterViewIfShould(tabStates.get(type));
        Message.obtain(handler, MSG_REFRESHING).sendToTarget();

        BaseRequest request = createRequestFromState();
        if (request != null) {
            hideEmptyView();
            getSpiceManager().execute(request, createRequestListenerForState());
        } else {
            onLoadFinish();
        }
    }

    private void performUpdateResume(Map<String, String> params) {
        // Shows a blocking dialog and sends two requests: a user_action with action_type 6, whose
        // result is ignored, and update_profile with the given params.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("请稍后");
        dialog.setIndeterminate(true);
        dialog.show();

        HashMap<String, String> paramAction = new HashMap<String, String>();
        paramAction.put("user_id", UserStorage.get().getUserId());
        paramAction.put("action_type", String.valueOf(6));
        getSpiceManager().execute(new SimpleRequest("/user/user_action", paramAction, UserResponse.class), new BaseListener<UserResponse>(this) {
            protected void onSuccess(UserResponse result) {
            }

            public void onFail(String errorMessage) {
            }
        });

        getSpiceManager().execute(new SimpleRequest("/user/update_profile", params, UserResponse.class), new BaseListener<UserResponse>(this) {
            // Saves the returned user and calls loadData, which requests the tab's current page
            // rather than page 1.
            protected void onSuccess(UserResponse response) {
                if (response != null) {
                    UserStorage.get().saveUser(response.user);
                    loadData();
                    dialog.dismiss();
                }
            }

            public void onFail(String errorMessage) {
                super.onFail(errorMessage);
                toast("更新用户资料失败");
                dialog.dismiss();
            }
        });
    }

    private class FriendListener extends BaseListener<FriendResponse> {
        /**
         * Captured when the listener is built, so a reply that arrives after a tab switch still
         * updates the tab that asked for it.
         */
        private final FriendRequest.RequestType responseType = type;

        public FriendListener(ActionBarAware actionBarAware) {
            super(actionBarAware);
        }

        protected void onSuccess(FriendResponse data) {
            busy = false;

            TabState tabState = tabStates.get(responseType);
            // An empty page leaves page unchanged and sets the footer to the no-more-data text.
            if (data.users == null || data.users.length == 0) {
                Message.obtain(handler, MSG_NO_MORE_DATA).sendToTarget();
            } else {
                // Page 1 replaces content and drops the saved scroll position, e.g. after
                // reloadData; page 3 appends, then page becomes 4.
                if (tabState.page <= 1) {
                    tabState.tabAdapter.clear();

                    tabState.listState = null;
                }
                tabState.tabAdapter.appendAll(data.users);
                tabState.page++;

                // If the signed-in user appears in the results, that entry is converted and saved
                // as the stored user.
                String myUserId = UserStorage.get().getUserId();
                if (myUserId != null) {
                    for (FriendUser friendUser : data.users) {
                        if (myUserId.equals(friendUser._id)) {
                            User user = User.createFrom(friendUser);
                            if (user != null) {
                                userlog("found new data, replace with new data");
                                UserStorage.get().saveUser(user);
                            }
                            break;
                        }
                    }
                }
            }
            showFooterViewIfShould(tabState);
            populateEmptyUI(tabState);
        }

        /**
         * Clears busy, shows the footer and ends the refresh indicator.
         */
        public void onFinish(FriendResponse response, SpiceException spiceException) {
            busy = false;

            showFooterView(true);
            onLoadFinish();
        }

        @Override
        public void onFail(String errorMessage) {
            // The server's error text replaces the footer label; tapping the footer calls loadData
            // again.
            super.onFail(errorMessage);
            Message.obtain(handler, MSG_FAIL, errorMessage).sendToTarget();
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // A request failure sets the footer to a "tap to retry" label.
            super.onRequestFailure(e);
            Message.obtain(handler, MSG_FAIL, "点击重试").sendToTarget();
        }

    }

    protected BaseListener createRequestListenerForState() {
        return new FriendListener(this);
    }

    /**
     * Static, so one dialog is shared by all instances; non-null means one is already built. Each
     * button and cancel resets it so the next check builds a fresh one.
     */
    private static AlertDialog alertDialog;

    protected BaseRequest createRequestFromState() {
        // Returns null, and so skips loading, when: a logged-out user is on the title or hometown
        // tab, location is off (a dialog is shown), the hometown tab has no province_id, or the
        // title tab has no title. Otherwise it requests the current page of the current type.
        if (!UserStorage.get().isLoginValid() && (FriendRequest.RequestType.SAME_TITLE.equals(type) || FriendRequest.RequestType.SAME_HOMETOWN.equals(type))) {
            return null;
        } else {
            int tabPage = tabStates.get(type).page;

            if (!BaseLocationManager.getInstance().isLocationOn()) {
                if (alertDialog == null) {
                    alertDialog = new AlertDialog.Builder(getActivity()).setMessage("您禁用了定位服务，需要开启之后才能查看哦").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog = null;
                        }
                    }).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // ActivityNotFoundException occurs when no activity handles the
                                // location settings intent; a toast then tells the user to open it
                                // manually.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            } catch (ActivityNotFoundException e) {
                                toast("请到设置中打开定位服务");
                            } finally {
                                alertDialog = null;
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    }).create();
                }
                alertDialog.show();
                return null;
            }

            // TextUtils.isEmpty is true for both null and "".
            if (type == RequestType.SAME_HOMETOWN && TextUtils.isEmpty(UserStorage.get().loadUser().province_id)) {
                return null;
            }

            if (type == RequestType.SAME_TITLE && TextUtils.isEmpty(UserStorage.get().loadUser().title)) {
                return null;
            }

            return new FriendRequest(type, tabPage, UserStorage.get().getUserId());
        }
    }

    /**
     * Tab taps are ignored while busy; each saves the outgoing tab's scroll position before
     * switching.
     */
    public void onClick(final View v) {
        switch (v.getId()) {
            case android.R.id.button3:
                if (!busy) {
                    loadData();
                }
                break;
            case R.id.textViewWaitYou:
                if (!busy) {
                    saveHistoryPositionForCurrentTab();
                    changeTab(RequestType.NEARBY);
                    loadTabState(type);
                }
                break;
            case R.id.textViewSuitYou:
                if (!busy) {
                    saveHistoryPositionForCurrentTab();
                    changeTab(RequestType.SAME_TITLE);
                    loadTabState(type);
                }
                break;
            case R.id.textViewAllWorks:
                if (!busy) {
                    saveHistoryPositionForCurrentTab();
                    changeTab(RequestType.SAME_HOMETOWN);
                    loadTabState(type);
                }
                break;
            case R.id.textViewMessage:
                onClickTextViewMessage();
                break;
        }
    }

    public void onClickTextViewMessage() {
        MessageConversationsActivity.actionShow(getContext());
    }

    /**
     * The parameter shadows the field; highlights the matching tab label, then stores it as the
     * current type.
     */
    private void changeTab(FriendRequest.RequestType type) {
        findView(R.id.textViewWaitYou).setSelected(FriendRequest.RequestType.NEARBY.equals(type));
        findView(R.id.textViewSuitYou).setSelected(FriendRequest.RequestType.SAME_TITLE.equals(type));
        findView(R.id.textViewAllWorks).setSelected(FriendRequest.RequestType.SAME_HOMETOWN.equals(type));
        this.type = type;
    }

    /**
     * First visit: creates an adapter at page 1, binds it and loads. Later visits rebind the
     * stored adapter and restore the scroll position without a request.
     */
    private void loadTabState(FriendRequest.RequestType type) {
        boolean firstLoad = false;

        TabState tabState;
        if (!tabStates.containsKey(type)) {
            firstLoad = true;
            tabState = new TabState();
            // createArrayAdapter reads the type field, which changeTab has already set to this
            // tab.
            FriendArrayAdapter tabAdapter = createArrayAdapter();
            adapter = tabAdapter;
            tabState.page = 1;
            tabState.tabAdapter = tabAdapter;
            tabStates.put(type, tabState);
        } else {
            tabState = tabStates.get(type);
            adapter = tabState.tabAdapter;
        }
        bindAdapter();

        restoreHistoryPosition(tabState);
        populateEmptyUI(tabState);

        if (firstLoad) {
            loadData();
        }
    }

    private FriendArrayAdapter createArrayAdapter() {
        return new FriendArrayAdapter(getContext(), type);
    }

    private void restoreHistoryPosition(TabState tabState) {
        if (tabState.listState != null) {
            getPullListView().getRefreshableView().onRestoreInstanceState(tabState.listState);
        }
    }

    /**
     * getItemAtPosition can return header or footer entries, so only FriendUser rows open the
     * detail screen.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);

        if (item instanceof FriendUser) {
            FriendUser user = (FriendUser) item;

            // Keeps the scroll listener from loading while the detail screen opens; onStart clears
            // it.
            leaving = true;

            UserDetailEditActivity.actionEdit(getActivity(), user._id);
        }
    }

    /**
     * Clears busy and ends the pull-to-refresh animation; emptyView is updated only if both it and
     * the adapter are non-null.
     */
    void onLoadFinish() {
        busy = false;

        pullListView.onRefreshComplete();
        if (null != emptyView && null != adapter) {
            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void bindAdapter() {
        pullListView.setAdapter(adapter);
    }

    protected void unbindAdapter() {
        pullListView.setAdapter(null);
    }

    public PullToRefreshListView getPullListView() {
        return pullListView;
    }

    /**
     * Pull-down starts again at page 1; pull-up loads the next page, though the mode set in
     * onCreateView only allows pulling from the start.
     */
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        reloadData();
    }

    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    @Override
    public TitleController getTitleController() {
        return titleController;
    }

    private void showFooterViewIfShould(TabState tabState) {
        // e.g. 9 items hides the footer and 10 shows it; INVISIBLE keeps its space in the list.
        if (tabState.tabAdapter.getCount() < PAGE_COUNT) {
            showFooterView(false);
        } else {
            showFooterView(true);
        }
    }

    private void showFooterView(boolean show) {
        listFooterView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void populateEmptyUI(TabState tabState) {
        if (emptyView != null) {
            emptyView.setVisibility(tabState.tabAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
        if (emptyViewController != null) {
            // A logged-out user on any tab but NEARBY always sees the controller's login prompt,
            // whatever the adapter holds.
            if (!UserStorage.get().isLoginValid() && !RequestType.NEARBY.name().equals(type.name())) {
                emptyViewController.show(true);
            } else {
                emptyViewController.show(tabState.tabAdapter.isEmpty());
            }
        }
    }

    private void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.INVISIBLE);
        }
        if (emptyViewController != null) {
            emptyViewController.show(false);
        }
    }

    /**
     * Sets lastStop to 0, so onStart's update-time comparison sets the marker 1 for any positive
     * last update time and reloads.
     */
    public void onEvent(UserDetailEditActivity.UserProfileUpdatedEvent event){
        lastStop = 0;
    }

    private TitleController titleController;
    private String title;
    private String positionTitle;
    private EmptyViewController emptyViewController;

    /**
     * Bound to the main looper, so footer text changes run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NO_MORE_DATA:
                    listFooterView.setText(R.string.no_more_data);
                    break;
                case MSG_REFRESHING:
                    listFooterView.setText(R.string.pull_to_refresh_refreshing_label);
                    break;
                case MSG_FAIL:
                    listFooterView.setText(String.valueOf(msg.obj));
                    break;
            }
        }
    };
    /**
     * True between onStart and onStop; toast uses it to stay silent while the fragment is not
     * visible.
     */
    private boolean isAtFront;

    public static class MessageUnreadResponse extends BaseResponse {
        public int unread;

        /**
         * 1 to 99 give their digits, 100 or more gives "99+", and 0 or negative gives an empty
         * string; e.g. 150 → "99+".
         */
        public static String toStringUnread(int unread) {
            String unreadString = "";
            if (unread > 0 && unread < 100) {
                unreadString = Integer.toString(unread);
            } else if (unread >= 100) {
                unreadString = "99+";
            }
            return unreadString;
        }
    }

    @Override
    protected void toast(String message, Object... params) {
        if (isAtFront) {
            super.toast(message, params);
        }
    }
}
