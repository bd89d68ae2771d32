/*
 * Lists activities from "/activity/list" in a pull-to-refresh list using AdAdapter, and opens a
 * tapped entry in ActivitiesWebActivity. When the view is destroyed the list view's scroll state
 * is saved. The next loadData then restores that state and rebinds the kept adapter instead of
 * requesting again. Pulling down clears the saved state, so the next load goes to the network.
 */
package com.ll.ui.tab.discover;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.ui.frameworks.SimplePullListFragment;
import com.ll.ui.tab.activity.ActivitiesWebActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.DiscoverResponse;
import com.soldavio.widget.TitleController;

public class EventFragment extends SimplePullListFragment implements AdapterView.OnItemClickListener{

    /**
     * Created on the first successful response and kept for the fragment's lifetime, so restored
     * views can rebind it.
     */
    private AdAdapter adapter;
    /**
     * Non-null only between a view destruction and the next pull-down refresh; it selects the
     * restore branch in loadData.
     */
    private Parcelable state;

    @Override
    public TitleController getTitleController() {
        // Returns no controller, since the hosting activity shows the title.
        return null;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDataAndPull();
        // Only pull-from-start is enabled, which leads to onPullDownToRefresh.
        getPullToRefreshListView().setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Read after super.onDestroyView, so the saved scroll state belongs to the view being torn
        // down.
        state = getPullToRefreshListView().getRefreshableView().onSaveInstanceState();
    }

    @Override
    protected void loadData() {
        // Reapplied on every load because each recreated view starts with default list attributes
        // and no click listener.
        configureViewAttr();
        if(state != null){
            // restore the saved list instead of reloading
            getPullToRefreshListView().getRefreshableView().onRestoreInstanceState(state);
            // Rebinds the kept adapter to the new view without any network request.
            bindAdapter();
            loadDataFinish();
        }else{
            SimpleRequest request = new SimpleRequest<>("/activity/list", null, DiscoverResponse.class);
            getSpiceManager().execute(request, new BaseListener<DiscoverResponse>(){
                @Override
                protected void onSuccess(DiscoverResponse response) {

                    // Binding happens only on the first success; later refills update the adapter
                    // already attached.
                    if(adapter == null){
                        adapter = new AdAdapter(getContext());
                        bindAdapter();
                    }
                    // Replaces the whole contents with the response array, unfiltered and in
                    // server order.
                    adapter.refill(response.activities);
                    loadDataFinish();
                }

                @Override
                public void onFinish(DiscoverResponse discoverResponse, SpiceException e) {
                    super.onFinish(discoverResponse, e);
                    // Ends the loading state whatever the outcome, so a failed request still stops
                    // the pull indicator.
                    loadDataFinish();
                }
            });
        }
    }

    protected void bindAdapter() {
        getPullToRefreshListView().setAdapter(adapter);
    }

    private void configureViewAttr() {
        getPullToRefreshListView().getRefreshableView().setDividerHeight(0);
        getPullToRefreshListView().getRefreshableView().setDivider(null);
        getPullToRefreshListView().getRefreshableView().setHeaderDividersEnabled(false);
        getPullToRefreshListView().getRefreshableView().setVerticalScrollBarEnabled(false);
        getPullToRefreshListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter attached to the clicked list.
        DiscoverResponse.InnerActivity item = (DiscoverResponse.InnerActivity) parent.getAdapter().getItem(position);

        ActivitiesWebActivity.actionViewActivity(getActivity(), item._id, item.title);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing the saved state forces loadData to fetch instead of restoring.
        state = null;
        loadData();
    }
}
