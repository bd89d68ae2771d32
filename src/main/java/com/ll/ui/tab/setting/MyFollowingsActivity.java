/*
 * Shows the people the current user follows, loaded from "/friendship/followings" 100 at a time,
 * with an unfollow action on each row. Results are appended, and the page number moves on only
 * when a response is non-empty, so pulling up past the end asks for the same page again. Pull-down
 * and a successful unfollow both call reloadData, which resets to page 1 and clears the adapter
 * first. Tapping a row opens that user's detail edit screen.
 */
package com.ll.ui.tab.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ll.model.FriendUser;
import com.ll.ui.adapters.FriendArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.frameworks.SimplePullListActivity;
import com.ll.ui.tab.setting.profile.UserDetailEditActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.request.BaseListener;
import com.soldavio.request.FollowRequest;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.FollowingsResponse;
import com.soldavio.response.SimpleResponse;
import com.soldavio.storage.UserStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyFollowingsActivity extends SimplePullListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private FriendArrayAdapter listAdapter;
	private int page = 1;
	private int pageSize = 100;

	public static void actionShow(Context context) {
		Intent intent = new Intent(context, MyFollowingsActivity.class);
		context.startActivity(intent);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listAdapter = new FriendArrayAdapter(getContext(), new FriendArrayAdapter.Callback() {
			// Every row counts as followed because the list holds only followings.
			@Override public boolean isFollowing(String userId) {
				return true;
			}

			@Override public void performUnfollow(String userId) {
				// Once the server confirms, the whole list reloads from page 1 so the unfollowed
				// user is gone.
				getSpiceManager().execute(new FollowRequest(UserStorage.get().getUserId(), userId, true), new BaseListener<SimpleResponse>(getActivity()) {
					@Override protected void onSuccess(SimpleResponse simpleResponse) {
						toast("取消关注成功");
						reloadData();
					}
				});
			}
		});
		getPullToRefreshListView().setAdapter(listAdapter);
		getPullToRefreshListView().setMode(PullToRefreshBase.Mode.BOTH);
		getPullToRefreshListView().setOnItemClickListener(this);
		loadData();
	}

	@Override protected void loadData() {
		super.loadData();
		Map<String, String> param = new HashMap<>();
		param.put("user_id", UserStorage.get().getUserId());
		param.put("page", String.valueOf(page));
		param.put("pageSize", String.valueOf(pageSize));
		getSpiceManager().execute(new SimpleRequest("/friendship/followings", param, FollowingsResponse.class), new FollowingsListener(this));
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object itemObj = parent.getItemAtPosition(position);
		if (itemObj instanceof FriendUser) {
			FriendUser item = (FriendUser) itemObj;
			UserDetailEditActivity.actionEdit(getActivity(), item._id);
		}
	}

	@Override public void onClick(View v) {
	}

	@Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		reloadData();
	}

	void reloadData() {
		page = 1;
		// Clearing first is required because onSuccess only appends; without it the new page 1
		// would repeat the rows already shown.
		listAdapter.clear();
		loadData();
	}

	@Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Reuses the current page number, which onSuccess already moved past the last non-empty
		// page.
		loadData();
	}

	/**
	 * Unwraps each Follow to its user and keeps the order; an empty array gives an empty result.
	 */
	private FriendUser[] convert(FollowingsResponse.Follow[] follows ) {
		ArrayList<FriendUser> list = new ArrayList<>();
		for (FollowingsResponse.Follow follow : follows) {
			list.add(follow.user);
		}
		return list.toArray(new FriendUser[list.size()]);
	}

	@Override public EmptyViewController onCreateEmptyViewController(View view) {
		return new EmptyViewController(view) {
			@Override public String getTitle() {
				return "还没有关注的人";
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
	}

	private class FollowingsListener extends BaseListener<FollowingsResponse> {

		public FollowingsListener(MyFollowingsActivity myFollowingsActivity) {
			super(myFollowingsActivity);
		}

		@Override protected void onSuccess(FollowingsResponse response) {
			if (response.followings != null) {
				listAdapter.appendAll(convert(response.followings));
				// For example, if page 1 returns 100 follows, page becomes 2; if page 2 returns
				// none, page stays 2 and the next pull-up asks for page 2 again.
				if (response.followings.length > 0) {
					page++;
				}
			}
			// The empty view reflects all rows loaded so far, not just this response.
			showEmptyView(listAdapter == null || listAdapter.isEmpty());
		}

		@Override public void onFinish(FollowingsResponse followingsResponse, SpiceException e) {
			// onFinish receives both the response and any exception, so the loading state ends
			// whether the request succeeded or not.
			loadDataFinish();
		}
	}
}
