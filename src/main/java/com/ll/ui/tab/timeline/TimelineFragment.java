/*
 * Shows one timeline feed chosen from the HOT, LATEST and NEARBY tabs, with an ad header from
 * AdController above the rows. Each tab keeps its own TabState in tabStates, holding its adapter,
 * next page number and saved scroll state, so switching tabs swaps adapters and restores position
 * instead of reloading. loadData sends a ShowRequest for the current tab's page, and ShowListener
 * appends the results to that tab's adapter and moves its page on. busy blocks tab switches and
 * end-of-list loading while a request is out. The fragment registers sticky on EventBus in
 * onStart, unregisters in onStop, and reloads on login and new-topic events.
 */
package com.ll.ui.tab.timeline;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.R;
import com.ll.request.ShowRequest;
import com.ll.ui.LoginActivity;
import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.activity.ActivitiesWebActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.BaseRequest;
import com.soldavio.response.TimelineResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.NewtopicActivity;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * 秀场.
 */
public class TimelineFragment extends BaseTimelineFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private static final String STATE_TYPE = "state_type";
    View titleBar;
    /**
     * Current tab: HOT unless the "type" argument names another constant.
     */
    private ShowRequest.RequestType type = ShowRequest.RequestType.HOT;
    /**
     * One entry per visited tab, created by loadTabState. reloadData, getRequest and ShowListener
     * read the entry for type, so loadTabState must run for the current type first, as
     * onActivityCreated does.
     */
    private HashMap<ShowRequest.RequestType, TabState> tabStates = new HashMap<>();
    /**
     * True from loadData until ShowListener.onFinish runs.
     */
    private boolean busy;
    private View emptyView;
    private AdController adController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present. A valid name such as "LATEST" selects that tab; an unknown
        // name prints the exception and keeps HOT.
        String typeString = getArguments().getString("type");
        if (null != typeString) {
            try {
                type = ShowRequest.RequestType.valueOf(typeString);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) findView(R.id.titleText)).setText("秀场");
        titleBar = view.findViewById(R.id.titleBar);
        findView(R.id.imageButtonShowHot).setOnClickListener(this);
        findView(R.id.imageButtonShowNew).setOnClickListener(this);
        findView(R.id.imageButtonShowMine).setOnClickListener(this);
        findView(R.id.imageViewTakePhoto).setOnClickListener(this);
        emptyView = findView(R.id.empty);
        adController = new AdController(getActivity(), this);
        // Added as a list header, so position 0 in onItemClick is this header, not a timeline row.
        listView.addHeaderView(adController.onCreateView(listView));

        // Reaching the last row loads the next page, unless a request is already running.
        getPullListView().setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (!busy) {
                    loadData();
                }
            }
        });

        return view;
    }

    public void onEvent(NewtopicActivity.NewtopicEvent event) {
        // Each delivery raises the event's count and reloads; after the third delivery the sticky
        // event is removed so later starts no longer replay it.
        event.count++;
        if (event.count == 3) {
            EventBus.getDefault().removeStickyEvent(event);
        }
        reloadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != adController) {
            adController.startAdFlip();
        }
        // Sticky registration replays stored sticky events, such as NewtopicEvent, each time the
        // fragment starts.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.timeline_activity;
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached before the current tab's scroll state is saved.
        if (null != listView) {
            listView.setAdapter(null);
        }
        saveHistoryPositionForCurrentTab();

        super.onDestroyView();
    }

    private void saveHistoryPositionForCurrentTab() {
        // Tabs never loaded have no state, so nothing is saved for them.
        if (tabStates.containsKey(type)) {
            TabState tabState = tabStates.get(type);
            tabState.listState = getPullListView().getRefreshableView().onSaveInstanceState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != titleBar) {
            titleBar.setVisibility(View.GONE);
        }

        // Runs before any load: on the first visit loadTabState creates the tab's state and
        // requests page 1.
        changeTab(type);
        loadTabState(type);

    }

    @Override
    public void onStop() {
        // Unregistering here pairs with registerSticky in onStart; the refresh indicator, ad
        // flipping and attached video view are then stopped.
        EventBus.getDefault().unregister(this);
        onLoadFinish();

        if (null != adController) {
            adController.stopAdFlip();
        }

        if (null != adapter) {
            adapter.unAttachVideoView();
        }

        super.onStop();
    }


    @Override
    void reloadData() {
        // Unlike the base version, rows are not cleared here. Only the tab's page goes back to 1,
        // and ShowListener clears rows when that page-1 response arrives, so old rows stay visible
        // until then.
        tabStates.get(type).page = 1;
        loadData();
    }

    protected void loadData() {
        busy = true;

        if (null != emptyView) {
            // Hidden while loading; ShowListener shows it again if the tab is still empty.
            emptyView.setVisibility(View.INVISIBLE);
        }

        getSpiceManager().execute(getRequest(), getRequestListener());

        if (null != adController) {
            // The ad header is reloaded with every page request.
            adController.loadData(getSpiceManager());
        }
    }

    protected BaseListener getRequestListener() {
        return new ShowListener(this);
    }


    protected BaseRequest getRequest() {
        // The page comes from the current tab's state.
        int page = tabStates.get(type).page;
        return type.equals(ShowRequest.RequestType.NEARBY) ? (new ShowRequest(type, page, UserStorage.get().getUserId())) : (new ShowRequest(type, page, UserStorage.get().getUserId()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewTakePhoto:
                dispatchTakePhoto();
                break;
            case R.id.imageButtonShowNew:
                // Switching is ignored while busy, because ShowListener looks up the tab by type
                // when the response arrives and would otherwise fill the newly chosen tab.
                if (!busy) {
                    saveHistoryPositionForCurrentTab();
                    changeTab(ShowRequest.RequestType.LATEST);
                    loadTabState(type);
                }
                break;
            case R.id.imageButtonShowHot:
                if (!busy) {
                    saveHistoryPositionForCurrentTab();
                    changeTab(ShowRequest.RequestType.HOT);
                    loadTabState(type);
                }
                break;
            case R.id.imageButtonShowMine:
                if (!busy) {
                    saveHistoryPositionForCurrentTab();
                    changeTab(ShowRequest.RequestType.NEARBY);
                    loadTabState(type);
                }
                break;
            case android.R.id.button1:
                // Ad header buttons with id button1 store their Ad as tag.
                AdController.Ad ad = (AdController.Ad) v.getTag();
                ActivitiesWebActivity.actionViewActivity(getActivity(), ad.innerActivity._id, ad.innerActivity.title);
                break;
            default:
                // Other ids, such as row buttons, go to the base handler.
                super.onClick(v);
                break;
        }
    }

    private void changeTab(ShowRequest.RequestType type) {
        // Exactly one tab button is marked selected, matching the new type.
        findView(R.id.imageButtonShowHot).setSelected(ShowRequest.RequestType.HOT.equals(type));
        findView(R.id.imageButtonShowNew).setSelected(ShowRequest.RequestType.LATEST.equals(type));
        findView(R.id.imageButtonShowMine).setSelected(ShowRequest.RequestType.NEARBY.equals(type));
        this.type = type;
    }

    private void loadTabState(ShowRequest.RequestType type) {
        boolean autoload = true;
        TabState state;
        // On the first visit a new adapter starting at page 1 is created and a load follows. On a
        // revisit the stored adapter is reused and no request is sent.
        if (!tabStates.containsKey(type)) {
            state = new TabState();
            adapter = createTimelineArrayAdapter();

            state.page = 1;
            state.tabAdapter = adapter;
            getPullListView().setAdapter(state.tabAdapter);
            tabStates.put(type, state);
        } else {
            state =  tabStates.get(type);
            adapter = state.tabAdapter;
            autoload = false;
        }
        // Attaches the chosen adapter with its click and scroll listeners, then restores any saved
        // scroll position.
        bindAdapter();
        restoreHistoryPosition(state);

        if (autoload) {
            loadData();
        }
    }

    private void restoreHistoryPosition(TabState state) {
        if (null != state.listState) {
            getPullListView().getRefreshableView().onRestoreInstanceState(state.listState);
        }
    }

    /**
     * 跳转详情页面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // The header row has no Activitie2, so clicks on it open nothing.
        if (obj instanceof TimelineResponse.Activitie2) {
            TimelineResponse.Activitie2 item = (TimelineResponse.Activitie2) obj;
            if (item._id != null) {
                WebActivity.actionViewUrl(getActivity(), "http://mobile.app.example/timeline/?activity_id=" + item._id, "话题");
            }
        }
    }

    public void onEvent(LoginActivity.LoginEvent event) {
        reloadData();
    }

    /**
     * Per-tab state: the tab's adapter, the next page to request and the saved ListView state.
     */
    private class TabState  {
        public TimelineArrayAdapter tabAdapter;
        public int page;
        public Parcelable listState;
    }

    void onLoadFinish() {
        // Ends the pull-to-refresh indicator; also called from onStop.
        pullListView.onRefreshComplete();
    }

    private class ShowListener extends BaseListener<TimelineResponse> {
        public ShowListener(ActionBarAware activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(TimelineResponse response) {
            TabState tabState = tabStates.get(type);
            // Page 1 or below means a fresh load, so old rows and the saved scroll are dropped.
            // Example: after reloadData a response of 20 activities clears the list, appends 20
            // and moves page to 2. An empty response shows no-more-data and leaves page unchanged.
            if (tabState.page <= 1) {
                tabState.tabAdapter.clear();
                tabState.listState = null;
            }
            if (null != response.activities && 0 != response.activities.length) {
                tabState.tabAdapter.appendAll(response.activities);
                tabState.page++;
            } else {
                toast(getString(R.string.no_more_data));
            }

            boolean empty = tabState.tabAdapter.isEmpty();
            if (null != emptyView) {
                emptyView.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
            }
            if (null != adController) {
                // The ad header is shown only when the list has rows.
                adController.show(!empty);
            }
        }

        @Override
        public void onFinish(TimelineResponse timelineResponse, SpiceException e) {
            // onFinish runs after both success and failure, so busy always clears and the refresh
            // indicator stops.
            busy = false;
            onLoadFinish();
        }
    }
}
