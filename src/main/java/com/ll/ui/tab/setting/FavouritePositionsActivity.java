/*
 * Lists the user's favourite positions. The host activity only sets the title, adds
 * FavPositionFragment into its container and keeps an empty-view controller. The fragment pages
 * through "/favorite/position/list" ten at a time: pull-down resets to page 1 and refills, pull-up
 * moves to the next page and appends. Each success toggles the activity's empty view through the
 * shared static controller and ends the loading state, and the first one binds the adapter; tapping
 * a row opens that position's detail screen.
 */
package com.ll.ui.tab.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.R;
import com.ll.model.WorkPositionApplies;
import com.ll.response.FavPositionsResponse;
import com.ll.ui.adapters.FavPositionArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.frameworks.SimplePullListFragment;
import com.ll.ui.tab.work.WorkDetailActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import java.util.HashMap;

public class FavouritePositionsActivity extends BaseActivity {

	/**
	 * Static so the nested static fragment can reach it; onCreate assigns it right after adding
	 * the fragment, and the fragment's success callback reads it.
	 */
	private static EmptyViewController emptyViewController;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		prepareTitleBar();
		if (savedInstanceState == null) {
			createFragment();
		}
		emptyViewController = new EmptyViewController(findView(R.id.emptyFragment)) {
			@Override public String getTitle() {
				return "还没收藏任何职位哦";
			}

			@Override public String getSubTitle() {
				return null;
			}

			@Override public String getButtonText() {
				return null;
			}

			@Override public void performNext() {

			}
		};
		// Kept hidden until the first response decides whether the list is empty.
		emptyViewController.show(false);

	}

	private void prepareTitleBar() {
		getTitleController().setTitleText("我收藏的职位");
	}

	private void createFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("tag", "favourite_positions");
		FavPositionFragment fragment = new FavPositionFragment();
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().
				add(R.id.container, fragment, "favourite_positions").commit();
	}

	public static class FavPositionFragment extends SimplePullListFragment implements
			AdapterView.OnItemClickListener {

		/**
		 * Shared static map; every loadData overwrites all three keys before sending, so values
		 * from an earlier call are replaced.
		 */
		private static HashMap<String, String> params = new HashMap<>();
		private FavPositionArrayAdapter adapter;
		private Object currentItem;

		private int page = 1;

		@Override
		public TitleController getTitleController(){
			return null;
		}

		@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			super.getPullToRefreshListView().setOnItemClickListener(this);
			loadDataAndPull();

			// Mode.BOTH turns on both pull handlers below: pull-down reloads page 1, pull-up
			// fetches the next page.
			getPullToRefreshListView().setMode(PullToRefreshBase.Mode.BOTH);
		}

		@Override public void onDestroyView() {
			super.onDestroyView();
		}


		@Override protected void loadData() {
			configureViewAttr();

			params.put("user_id", UserStorage.get().getUserId());
			params.put("pageSize", "10");
			params.put("page", String.valueOf(page));

			getSpiceManager().execute(new SimpleRequest("/favorite/position/list", params, FavPositionsResponse.class), new BaseListener<FavPositionsResponse>() {
				@Override protected void onSuccess(FavPositionsResponse response) {
					// The adapter is created on the first successful response, so the list has no
					// adapter until data arrives.
					if (adapter == null) {
						adapter = new FavPositionArrayAdapter(getContext());
						bindAdapter();
					}
					// Page 1 replaces the rows and later pages append; for example, page 3 adds up
					// to 10 positions after the 20 already shown.
					if (page == 1)
						adapter.refill(response.positions);
					else
						adapter.appendAll(response.positions);
					emptyViewController.show(adapter.isEmpty());
					loadDataFinish();
				}

				// Also ends the loading state on failure, after the base listener's own handling.
				@Override public void onFinish(FavPositionsResponse response, SpiceException e) {
					super.onFinish(response, e);
					loadDataFinish();
				}
			});

		}

		protected void bindAdapter() {
			getPullToRefreshListView().setAdapter(adapter);
		}

		private void configureViewAttr(){
			getPullToRefreshListView().getRefreshableView().setDividerHeight(0);
			getPullToRefreshListView().getRefreshableView().setDivider(null);
			getPullToRefreshListView().getRefreshableView().setHeaderDividersEnabled(false);
			getPullToRefreshListView().getRefreshableView().setVerticalScrollBarEnabled(false);
		}

		@Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Resetting to page 1 makes the next success refill the list instead of appending.
			page = 1;
			loadData();
		}

		@Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The page is advanced before the request, so the response for page 2 is appended
			// after page 1's rows.
			page++;
			loadData();
		}

		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			currentItem = parent.getItemAtPosition(position);
			// Only WorkPositionApplies rows open the detail screen; any other item at that
			// position is ignored.
			if (currentItem instanceof WorkPositionApplies) {
				WorkPositionApplies favPosition = (WorkPositionApplies) currentItem;

				String positionId = favPosition.position_id;
				String positionName = favPosition.position.position_name;

				WorkDetailActivity.actionShowDetail(getActivity(), positionId, positionName, "1");
			}
		}
	}
}
