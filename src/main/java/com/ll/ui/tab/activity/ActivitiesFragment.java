/*
 * Shows a pull-to-refresh list of activities fetched from "/activity/list", each row with banner
 * image, title and view count. The adapter outlives the fragment's view, so only its first
 * creation triggers a network load. Later loads come from pulling the list. Each response goes
 * through fillData, which drops hidden banners, sorts by banner order and refills the adapter.
 * Tapping a row opens the activity page in ActivitiesWebActivity when the stored login is valid,
 * and the login screen otherwise.
 */
package com.ll.ui.tab.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.App;
import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.frameworks.BaseFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.DiscoverResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ActivitiesFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private PullToRefreshListView pullToRefreshListView;
    /**
     * Kept across view recreation because onDestroyView only detaches it, so a rebuilt view reuses
     * its rows without reloading.
     */
    private BaseArrayAdapter<DiscoverResponse.InnerActivity> adapter;
    private ListView listView;
    /**
     * Lazily created by getDateFormatForPublish and reused for every bound row.
     */
    private SimpleDateFormat sdf;
    /**
     * Placeholder view whose visibility fillData sets after each successful load.
     */
    private View empty;
    private TitleController titleController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activities_fragment, container, false);
        setContentView(view);

        pullToRefreshListView = findView(R.id.refreshListView);
        pullToRefreshListView.getRefreshableView().setSelector(android.R.color.transparent);
        empty = findView(R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // True only when the adapter is created here, i.e. the first time this fragment instance
        // gets an activity; a recreated view keeps the existing data.
        boolean needLoad = false;

        if(adapter == null){
            needLoad = true;
            adapter = new BaseArrayAdapter<DiscoverResponse.InnerActivity>(getContext()){
                @Override
                protected View newView(LayoutInflater inflater, int position, DiscoverResponse.InnerActivity item, ViewGroup parent) {
                    return inflater.inflate(R.layout.discover_list_item,parent,false);
                }

                @Override
                protected void bindView(int position, DiscoverResponse.InnerActivity item, View view) {
                    // The fallback strings passed to populateText cover rows whose field is
                    // missing.
                    String title = item.title;
                    String publishDate = item.created;
                    int viewCount = item.view_count;
                    // A row without a banner passes a null URL to the image loader.
                    String bannerUrl =item.banner != null ? item.banner.url : null;

                    ImageLoader.getInstance().displayImage(bannerUrl,(ImageView) view.findViewById(R.id.bannerImage)
                            , App.createDisplayImageOptionsBuilder().build());
                    populateText(view.findViewById(R.id.title),title,"未知");
                    // `created` is parsed as epoch milliseconds and formatted to year and month
                    // before the row hides this view.
                    populateText(view.findViewById(R.id.publishDate),getDateFormatForPublish().format(Long.parseLong(publishDate)) + "发布","未知");
                    view.findViewById(R.id.publishDate).setVisibility(View.GONE);
                    populateText(view.findViewById(R.id.viewCount),String.valueOf(viewCount) + " 次浏览","无浏览");
                }
            };
        }
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        // The listener and adapter are set again on every call because the view, unlike the
        // adapter, is new each time.
        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        pullToRefreshListView.setOnItemClickListener(this);
        if(needLoad){
            loadData();
        }
    }

    private SimpleDateFormat getDateFormatForPublish() {
        if(sdf == null){
            sdf = new SimpleDateFormat("yyyy年MM月");
        }
        return sdf;
    }

    /**
     * Called on the first attach and on each pull; onFinish ends the pull indicator and onSuccess
     * refills the list.
     */
    public void loadData() {
        SimpleRequest request = new SimpleRequest<DiscoverResponse>("/activity/list", null, DiscoverResponse.class);
        getSpiceManager().execute(request, new BaseListener<DiscoverResponse>(this) {

            @Override
            public void onFinish(DiscoverResponse discoverResponse, SpiceException e) {
                onRefreshComplete();
            }

            @Override
            protected void onSuccess(DiscoverResponse response) {
                fillData(response);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if(pullToRefreshListView != null){
            // Detaches the adapter from the old view while the adapter field itself is kept for
            // the next view.
            pullToRefreshListView.setAdapter(null);
        }
        onRefreshComplete();
        super.onDestroyView();
    }

    private void fillData(DiscoverResponse response) {
        // Skipped when there is no adapter, which only happens before onActivityCreated has run.
        if(adapter != null){

            adapter.clear();

            // A null activity array is treated as an empty one; the copy into an ArrayList allows
            // removal during filtering.
            ArrayList<DiscoverResponse.InnerActivity> list = new ArrayList<>(Arrays.asList(response.activities == null ? new DiscoverResponse.InnerActivity[0] : response.activities));

            // drop activities whose banner is marked hidden
            Iterator<DiscoverResponse.InnerActivity> iterator = list.iterator();
            while(iterator.hasNext()){
                DiscoverResponse.InnerActivity activity = iterator.next();
                // Entries with no banner are kept; only a banner whose `show` is false removes the
                // entry.
                if(activity.banner != null && !activity.banner.show){
                    iterator.remove();
                }
            }

            // Ascending by banner.order, with a missing banner counted as 0. For example, orders
            // 3, none, 1 sort to none, 1, 3. The sort is stable, so equal orders keep the server's
            // order.
            Collections.sort(list,new Comparator<DiscoverResponse.InnerActivity>() {
                @Override
                public int compare(DiscoverResponse.InnerActivity lhs, DiscoverResponse.InnerActivity rhs) {
                    int lhsOrder = lhs != null && lhs.banner != null ? lhs.banner.order : 0;
                    int rhsOrder = rhs != null && rhs.banner != null ? rhs.banner.order : 0;

                    return lhsOrder - rhsOrder;
                }
            });

            adapter.refill(list.toArray(new DiscoverResponse.InnerActivity[list.size()]));
            // Decided from the unfiltered response array, not the list after hidden banners were
            // removed.
            if(response == null || response.activities == null || response.activities.length == 0){
                empty.setVisibility(View.VISIBLE);
            }else{
                empty.setVisibility(View.INVISIBLE);
            }
        }
    }

    void onRefreshComplete(){
        pullToRefreshListView.onRefreshComplete();
    }

    @Override
    public TitleController getTitleController() {
        if(titleController == null){
            // Built on first request from the layout's title bar, so it needs the content view
            // already set.
            titleController = new TitleController(getActivity(),findView(R.id.titleBar));
            titleController.setTitleText("发现");
        }
        return titleController;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(UserStorage.get().isLoginValid()){
            // The item comes from the list view's position lookup and its `_id` becomes the page's
            // query id.
            DiscoverResponse.InnerActivity item = (DiscoverResponse.InnerActivity) parent.getItemAtPosition(position);
            String itemId = item._id;

            ActivitiesWebActivity.actionViewActivity(getActivity(),itemId,item.title);
        }else{
            // Passes the current activity's intent to the login screen.
            LoginActivity.actionLogin(getActivity(),getActivity().getIntent());
        }


    }
}
