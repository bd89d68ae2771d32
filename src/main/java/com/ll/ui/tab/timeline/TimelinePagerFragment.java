/*
 * Hosts a three-page ViewPager of TimelineFragment feeds (hot, latest, nearby), with tab labels
 * above it and a title bar holding message and new-topic buttons. onCreateView inflates the
 * layout, injects the views, builds the adapter and starts on the middle page. onActivityCreated
 * then builds the TitleController, which onStart and onEvent use to show the new-reply hint. From
 * onStart to onStop the fragment is a sticky EventBus subscriber. Tab clicks move the pager, and
 * page changes update which tab label is selected.
 */
package com.ll.ui.tab.timeline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ll.R;
import com.ll.manager.NewMessageIconManager;
import com.ll.request.ShowRequest;
import com.ll.ui.LoginActivity;
import com.ll.ui.frameworks.BaseFragment;
import com.ll.ui.frameworks.WebActivity;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.NewtopicActivity;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

public class TimelinePagerFragment extends BaseFragment {

	@InjectView(R.id.viewPager)
	ViewPager viewPager;

	@InjectView(R.id.textViewTabHot)
	TextView textViewTabHot;

	@InjectView(R.id.textViewTabLatest)
	TextView textViewTabLatest;

	@InjectView(R.id.textViewTabMy)
	TextView textViewTabMy;

	private FragmentPagerAdapter adapter;
	/**
	 * Stays null until onActivityCreated runs, so getTitleController returns null before then.
	 */
	private TitleController titleController;

	@Override
	public TitleController getTitleController() {
		return this.titleController;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sets the hint from the manager's current flag before registering, so the title bar is
		// correct even if no update event is pending.
		this.getTitleController().setHintVisibility(NewMessageIconManager.getInstance().isReplyArrived());
		// registerSticky also delivers the most recent sticky event of each subscribed type right
		// away, which reaches onEvent.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		// Pairs with registerSticky in onStart, so events are received only while the fragment is
		// started.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * EventBus calls this by its onEvent name for each update; the event's content is ignored and
	 * the flag is re-read from the manager.
	 */
	public void onEvent(NewMessageIconManager.NewMessageIconUpdateEvent event) {
		this.getTitleController().setHintVisibility(NewMessageIconManager.getInstance().isReplyArrived());
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findView reads the content set in onCreateView, which the fragment lifecycle runs before
		// onActivityCreated.
		titleController = new TitleController(findView(R.id.subTitleBar));
		titleController.setTitleText("公社");
		titleController.setTitleLeft(null, null);
		titleController.setTitleRight(R.drawable.ic_gongshe_add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing storage or a missing saved user both count as logged out; the login
				// screen gets the current activity's intent.
				if (UserStorage.get() == null || UserStorage.get().loadUser() == null) {
					LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
					return;
				}
				NewtopicActivity.actionNewtopic(getActivity());
			}
		});
		titleController.setTitleLeft(R.drawable.ic_message_white, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserStorage.get() == null || UserStorage.get().loadUser() == null) {
					LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
					return;
				}

				// The reply flag is cleared before the messages page opens, so the hint is off
				// when the user returns.
				NewMessageIconManager.getInstance().setReplyArrived(false);

				// The user id is URL-encoded with Uri.encode before it is put into the query
				// string.
				WebActivity.actionViewUrl(getActivity(),
						String.format("http://mobile.app-host.example/timeline/my_messages?type=1&user_id=%s", Uri.encode(UserStorage.get().getUserId())),
						"消息", true);
			}
		});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.timeline_pager_fragment, container, false);
		setContentView(rootView);
		ButterKnife.inject(this, rootView);

		// FragmentPagerAdapter calls getItem only when the child FragmentManager holds no fragment
		// for that position, so each page receives its "type" argument once.
		adapter = new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public Fragment getItem(int position) {
				TimelineFragment timelineFragment = new TimelineFragment();
				Bundle args = new Bundle();
				// Each position maps to a ShowRequest type name: 0 → HOT, 1 → LATEST, 2 → NEARBY;
				// other positions would get empty args, but getCount limits positions to 0–2.
				switch (position) {
					case 0:
						args.putString("type", ShowRequest.RequestType.HOT.name());
						break;
					case 1:
						args.putString("type", ShowRequest.RequestType.LATEST.name());
						break;
					case 2:
						args.putString("type", ShowRequest.RequestType.NEARBY.name());
						break;
				}
				timelineFragment.setArguments(args);
				return timelineFragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				CharSequence title;
				switch (position) {
					case 0:
						title = "热点";
						break;
					case 1:
						title = "最新";
						break;
					case 2:
						title = "附近";
						break;
					default:
						// Positions outside 0–2 fall back to the base adapter's title.
						title = super.getPageTitle(position);
						break;
				}
				return title;
			}
		};
		viewPager.setAdapter(adapter);
		// A limit of one keeps one page alive on each side; with the middle page selected, all
		// three pages exist.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab labels in step with swipes as well as taps.
				populatePage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Starts on the latest page rather than on the hot page at index 0.
		viewPager.setCurrentItem(1);

		return rootView;
	}

	private void populateNewMessageIcon() {
		View imageViewNewMessage = findView(R.id.imageViewNewMessage);
		// The layout may lack this view; INVISIBLE keeps its space when no reply has arrived.
		if (imageViewNewMessage != null) {
			imageViewNewMessage.setVisibility(NewMessageIconManager.getInstance().isReplyArrived() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Clears all three tabs first so only one stays selected; a position outside 0–2 leaves none
	 * selected.
	 */
	private void populatePage(int position) {
		textViewTabHot.setSelected(false);
		textViewTabLatest.setSelected(false);
		textViewTabMy.setSelected(false);
		switch (position) {
			case 0:
				textViewTabHot.setSelected(true);
				break;
			case 1:
				textViewTabLatest.setSelected(true);
				break;
			case 2:
				textViewTabMy.setSelected(true);
				break;
		}
	}

	/**
	 * Maps each tab id to its page index (hot 0, latest 1, third tab 2) and scrolls there
	 * smoothly; onPageSelected then marks the tab.
	 */
	@OnClick({R.id.textViewTabHot, R.id.textViewTabLatest, R.id.textViewTabMy})
	public void onTabClicked(View view) {
		switch (view.getId()) {
			case R.id.textViewTabHot:
				viewPager.setCurrentItem(0, true);
				break;
			case R.id.textViewTabLatest:
				viewPager.setCurrentItem(1, true);
				break;
			case R.id.textViewTabMy:
				viewPager.setCurrentItem(2, true);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
}
