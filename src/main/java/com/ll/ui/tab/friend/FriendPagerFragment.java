/*
 * Hosts the friend tab as a four-page swipe pager: page 0 is the conversation list and pages 1 to
 * 3 are friend lists, each given a request type through its arguments. onCreateView inflates the
 * layout, injects the views, attaches the adapter, and links the tab indicator and the underline
 * indicator to the same pager. onStart asks the server for the unread message count when a valid
 * login exists and writes a capped label onto the first tab. A click on the message text opens the
 * conversations screen.
 */
package com.ll.ui.tab.friend;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ll.R;
import com.ll.request.FriendRequest;
import com.ll.ui.frameworks.BaseFragment;
import com.ll.ui.views.WeightedTabPageIndicator;
import com.ll.ui.views.WeightedUnderlinePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.BaseResponse;
import com.soldavio.storage.UserStorage;
import com.soldavio.widget.TitleController;

import java.util.HashMap;

public class FriendPagerFragment extends BaseFragment {

    @InjectView(R.id.viewPager)
    ViewPager viewPager;

    @InjectView(R.id.viewPagerIndicator)
    WeightedTabPageIndicator viewPagerIndicator;

    @InjectView(R.id.viewPagerIndicatorUnderLine)
    WeightedUnderlinePageIndicator viewPagerIndicatorUnderLine;

    private FragmentStatePagerAdapter adapter;

    @Override
    public TitleController getTitleController() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_pager_fragment, container, false);
        // Injection has to come first, because every following line uses the injected fields.
        ButterKnife.inject(this, view);

        adapter = new FriendFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // The adapter has exactly 4 pages, so a limit of 4 keeps every other page alive and
        // swiping never recreates a friend list.
        viewPager.setOffscreenPageLimit(4);

        viewPagerIndicatorUnderLine.setViewPager(viewPager);
        viewPagerIndicator.setViewPager(viewPager);
        // The tab indicator forwards its page-change events to the underline, so both follow the
        // same pager.
        viewPagerIndicator.setOnPageChangeListener(viewPagerIndicatorUnderLine);

        // All three callbacks are empty, so page changes move the underline and trigger nothing
        // further here.
        viewPagerIndicatorUnderLine.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a valid login no request is made and the tab hint keeps whatever it showed
        // before.
        if (UserStorage.get().isLoginValid()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", UserStorage.get().getUserId());

            getSpiceManager().execute(new SimpleRequest("/message/unread", params, MessageUnreadResponse.class), new BaseListener<MessageUnreadResponse>(null) {
                @Override
                protected void onSuccess(MessageUnreadResponse messageUnreadResponse) {

                    int value = messageUnreadResponse.unread;
                    String text = MessageUnreadResponse.toStringUnread(value);
                    // Tab 0 is the chat page, so the unread badge always lands on it.
                    viewPagerIndicator.getTabView(0).setNumberHint(text);
                }
            });
        }
    }

    /**
     * getItem builds a new fragment for each position it is asked for, and
     * FragmentStatePagerAdapter saves and restores page state around that.
     */
    public static class FriendFragmentPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
        public FriendFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if (position == 0) {
                fragment = new MessageConversationsFragment();
            } else {
                fragment = new FriendFragment();
                Bundle arguments = new Bundle();
                // A position above 3 would get an empty Bundle, but getCount limits positions to 0
                // through 3.
                switch (position) {
                    case 1:
                        arguments.putString("type", FriendRequest.RequestType.NEARBY.name());
                        break;
                    case 2:
                        arguments.putString("type", FriendRequest.RequestType.SAME_TITLE.name());
                        break;
                    case 3:
                        arguments.putString("type", FriendRequest.RequestType.SAME_HOMETOWN.name());
                        break;
                }

                fragment.setArguments(arguments);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem and getPageTitle; raising it without new cases
            // gives friend pages with no type and a default title.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title;

            // Titles line up with getItem: chat for position 0, then the nearby, same-title and
            // same-hometown lists.
            if (position == 0) {
                title = "聊天";
            } else {
                switch (position) {
                    case 1:
                        title = "附近";
                        break;
                    case 2:
                        title = "同行";
                        break;
                    case 3:
                        title = "老乡";
                        break;
                    default:
                        title = super.getPageTitle(position);
                        break;
                }
            }

            return title;
        }

        @Override
        public int getIconResId(int index) {
            // Only the chat tab gets an icon; every other index returns 0.
            int iconResId = 0;
            if (index == 0) {
                iconResId = R.drawable.ic_chat_normal;
            }
            return iconResId;
        }
    }

    @OnClick(R.id.textViewMessage)
    public void onClickMessage() {
        MessageConversationsActivity.actionShow(getContext());
    }


    /**
     * Holds the server's unread message count, which Gson-style mapping fills into unread.
     */
    public static class MessageUnreadResponse extends BaseResponse {
        public int unread;

        /**
         * Values from 1 to 99 come back as digits and anything from 100 up as "99+". Zero and
         * negatives give "0". For example, 7 gives "7" and 250 gives "99+".
         */
        public static String toStringUnread(int value) {
            String text = "0";
            if (value > 0 && value < 100) {
                text = Integer.toString(value);
            } else if (value >= 100) {
                text = "99+";
            }
            return text;
        }
    }


}
