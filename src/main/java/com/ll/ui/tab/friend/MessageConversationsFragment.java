/*
 * Shows the signed-in user's message conversations in a pull-to-refresh list, fetched from
 * "/message/conversations" with the stored user id. onCreateView builds the row adapter and the
 * empty-view controller, then loads only when the login is valid; otherwise it shows the empty
 * view at once. A reload happens again when a conversation screen started from a row returns, and
 * when a sticky ConversationChangedEvent arrives while the fragment is started. Each reply refills
 * the adapter as a whole, so the list reflects only the latest server response and pages never
 * pile up.
 */
package com.ll.ui.tab.friend;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ll.App;
import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.ll.ui.controllers.EmptyViewController;
import com.ll.ui.frameworks.SimplePullListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.MessageListResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class MessageConversationsFragment extends SimplePullListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Request code for the conversation screen; onActivityResult reloads for any result, so the
	 * value itself is never checked.
	 */
	private static final int REQ = 1;
	private BaseArrayAdapter<MessageListResponse.Conversation> adapter;
	private EmptyViewController emptyViewController;

	@Override public TitleController getTitleController() {
		return null;
	}

	@Override public void onStart() {
		super.onStart();
		// Sticky registration hands over a ConversationChangedEvent posted while this fragment was
		// stopped as soon as it starts again, so changes made on another screen still cause a
		// reload.
		EventBus.getDefault().registerSticky(this);
	}

	@Override public void onStop() {
		// Unregistered before super.onStop so that no event reaches onEvent while the fragment is
		// stopped.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override protected void loadData() {
		super.loadData();
		Map<String, String> param = new HashMap<>();
		param.put("user_id", UserStorage.get().getUserId());
		// onFinish receives both the response and any SpiceException and ends the loading state
		// there, so the refresh indicator is released whether the request succeeds or fails.
		getSpiceManager().execute(new SimpleRequest("/message/conversations", param, MessageListResponse.class), new BaseListener<MessageListResponse>(this) {
			@Override public void onFinish(MessageListResponse messageListResponse, SpiceException e) {
				loadDataFinish();
			}

			@Override protected void onSuccess(MessageListResponse messageListResponse) {
				// refill replaces every row with the new conversations; the empty view is then
				// toggled from the adapter's resulting size.
				adapter.refill(messageListResponse.conversations);
				if (adapter != null) {
					showEmptyView(adapter.isEmpty());
				}
			}
		});
	}

	@Override protected int getLayoutResource() {
		return R.layout.conversations_activity;
	}

	@Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		adapter = new BaseArrayAdapter<MessageListResponse.Conversation>(getContext()) {
			@Override protected View newView(LayoutInflater inflater, int position, MessageListResponse.Conversation item, ViewGroup parent) {
				return inflater.inflate(R.layout.message_list_item, parent, false);
			}

			@Override protected void bindView(int position, MessageListResponse.Conversation item, View view) {
				ImageView imageViewRead = (ImageView) view.findViewById(R.id.imageViewRead);
				TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
				TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
				TextView textViewPublishDate = (TextView) view.findViewById(R.id.textViewPublishDate);
				ImageView imageViewIcon = (ImageView) view.findViewById(android.R.id.icon);
				// A conversation without a user gets a blank title, and a null photo is passed to
				// makePreviewUrl for its icon.
				textViewTitle.setText(item.user == null ? null : item.user.fullname);
				textViewMessage.setText(item.last_message.content);
				textViewPublishDate.setText(App.formatDateFromNow(item.last));
				// The read marker is always hidden; unread state is shown by the count label
				// further down instead.
				imageViewRead.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(CloudManager.makePreviewUrl(item.user != null ? item.user.photo : null, imageViewIcon), imageViewIcon, App.getDisplayImageOptionForUser(0));
				imageViewIcon.setTag(item);
				String unreadString = FriendFragment.MessageUnreadResponse.toStringUnread(item.unread);
				TextView textViewUnread = findView(view, R.id.textViewUnread);
				textViewUnread.setText(unreadString);
				// INVISIBLE rather than GONE keeps the label's space, so the row layout stays the
				// same whether or not the unread text is empty.
				textViewUnread.setVisibility(TextUtils.isEmpty(unreadString) ? View.INVISIBLE : View.VISIBLE);
			}
		};
		getPullToRefreshListView().setAdapter(adapter);
		getPullToRefreshListView().setOnItemClickListener(this);
		// The texts are read from login state each time they are asked for: a signed-out user sees
		// a title, subtitle and button prompting sign-in, while a signed-in user sees only a
		// title, with an empty subtitle and no button text.
		emptyViewController = new EmptyViewController(findView(R.id.emptyFragment)) {
			@Override public String getTitle() {
				return !UserStorage.get().isLoginValid() ? "登录/注册后才能看到相关内容" : "暂无聊天信息";
			}

			@Override public String getSubTitle() {
				return !UserStorage.get().isLoginValid() ? "快去登录吧" : "";
			}

			@Override public String getButtonText() {
				return !UserStorage.get().isLoginValid() ? "登录/注册" : "";
			}

			// The button leads to login only while signed out; when signed in it does nothing.
			@Override public void performNext() {
				if (!UserStorage.get().isLoginValid()) {
					LoginActivity.actionLogin(getActivity(), getActivity().getIntent());
				}
			}
		};
		// Only a valid login triggers the first fetch; otherwise no request is made and the empty
		// view shows the sign-in prompt.
		if (UserStorage.get().isLoginValid()) {
			loadData();
		} else {
			showEmptyView(true);
		}
		return rootView;
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object itemObj = parent.getItemAtPosition(position);
		if (itemObj instanceof MessageListResponse.Conversation) {
			MessageListResponse.Conversation item = (MessageListResponse.Conversation) itemObj;
			// Rows without a user are skipped because the conversation screen is opened with that
			// user's id and name.
			if (item.user != null) {
				MessageConversationActivity.actionShowConversationForResult(this, REQ, item.user._id, item.user.fullname);
			}
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the conversation screen, whatever the request or result code, refetches
		// so that unread counts and last messages are current.
		loadData();
	}

	@Override protected void showEmptyView(boolean show) {
		// emptyViewController is created in onCreateView, so any call before then is dropped.
		if (emptyViewController != null) {
			emptyViewController.show(show);
		}
	}

	public void onEvent(MessageConversationActivity.ConversationChangedEvent event) {
		// The sticky event is removed before reloading so the next registerSticky in onStart does
		// not deliver it again.
		EventBus.getDefault().removeStickyEvent(event);
		loadData();
	}
}
