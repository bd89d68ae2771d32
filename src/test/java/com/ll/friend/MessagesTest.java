package com.ll.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.friend.MessageConversationActivity;
import com.ll.ui.tab.friend.MessageConversationsActivity;
import com.ll.ui.tab.friend.MessageConversationsFragment;
import com.ll.ui.views.WeightedTabPageIndicator;
import com.soldavio.model.User;
import com.soldavio.response.MessageListResponse;
import com.soldavio.response.MessageResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F3 conversations, F4 one conversation, F5 unread badge: the 聊天 page of the 好友 tab. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class MessagesTest extends AppTestCase {

    private static TabActivity openFriends() {
        TabActivity tab = start(TabActivity.class, new Intent());
        tab.findViewById(R.id.tabBar).findViewWithTag(TabActivity.TAB_FRIEND).performClick();
        click(tab, R.id.tabBar);
        return tab;
    }

    private static View friends(TabActivity tab) {
        return tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_FRIEND).getView();
    }

    private static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.refreshListView)).getRefreshableView();
    }

    private static int count(final ListView list, Class<?> type) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            n += type.isInstance(list.getAdapter().getItem(i)) ? 1 : 0;
        }
        return n;
    }

    private static void waitForCount(final ListView list, final Class<?> type, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && count(list, type) == n;
            }
        });
    }

    private static void send(User from, User to, String text) throws Exception {
        People.post("/message/send", "from", from._id, "to", to._id, "content", text);
    }

    @Test
    public void unreadBadgeConversationsAndAChat() throws Exception {
        People.locate(24.5, 118.1);
        final User me = People.logIn(People.create("收信人"));
        User a = People.create("发信甲");
        User b = People.create("发信乙");
        send(a, me, "甲的第一条");
        send(a, me, "甲的第二条");
        send(b, me, "乙的问候");
        final TabActivity tab = openFriends();

        final WeightedTabPageIndicator indicator = (WeightedTabPageIndicator) friends(tab).findViewById(R.id.viewPagerIndicator);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(indicator.getTabView(0)).contains("3");
            }
        });

        Fragment page = null;
        for (Fragment f : tab.getSupportFragmentManager().findFragmentByTag(TabActivity.TAB_FRIEND).getChildFragmentManager().getFragments()) {
            page = f instanceof MessageConversationsFragment ? f : page;
        }
        final ListView conversations = list(page.getView());
        waitForCount(conversations, MessageListResponse.Conversation.class, 2);
        String shown = texts(conversations);
        assertTrue(shown.indexOf("乙的问候") < shown.indexOf("甲的第二条"));
        View rowA = null;
        for (int i = 0; i < conversations.getChildCount(); i++) {
            rowA = texts(conversations.getChildAt(i)).contains("发信甲") ? conversations.getChildAt(i) : rowA;
        }
        assertEquals("2", ((android.widget.TextView) rowA.findViewById(R.id.textViewUnread)).getText().toString());

        conversations.performItemClick(rowA, conversations.getPositionForView(rowA), 0);
        Intent chat = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(a._id, chat.getStringExtra("to"));
        ActivityController<MessageConversationActivity> controller = Robolectric.buildActivity(MessageConversationActivity.class, chat).setup();
        MessageConversationActivity conversation = controller.get();
        final ListView messages = list(conversation.getWindow().getDecorView());
        waitForCount(messages, MessageResponse.Message.class, 2);
        String lines = texts(messages);
        assertTrue(lines.indexOf("甲的第一条") < lines.indexOf("甲的第二条"));

        click(conversation, R.id.buttonSubmit);
        type(conversation, R.id.editTextMessage, "你好，收到了");
        click(conversation, R.id.buttonSubmit);
        waitForCount(messages, MessageResponse.Message.class, 3);
        assertEquals("", ((android.widget.TextView) conversation.findViewById(R.id.editTextMessage)).getText().toString());
        assertTrue(((MessageResponse.Message) messages.getAdapter().getItem(messages.getAdapter().getCount() - 2)).content.equals("你好，收到了")
                || texts(messages).contains("你好，收到了"));

        send(a, me, "甲的新消息");
        waitForCount(messages, MessageResponse.Message.class, 4);
        assertTrue(texts(messages).indexOf("你好，收到了") < texts(messages).indexOf("甲的新消息"));

        controller.pause().stop().destroy();
        shadowOf(tab).receiveResult(chat, Activity.RESULT_CANCELED, null);
        final View[] row = {rowA};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < conversations.getChildCount(); i++) {
                    if (texts(conversations.getChildAt(i)).contains("发信甲")) {
                        row[0] = conversations.getChildAt(i);
                    }
                }
                return texts(row[0]).contains("甲的新消息");
            }
        });
        assertEquals(View.INVISIBLE, row[0].findViewById(R.id.textViewUnread).getVisibility());
    }

    @Test
    public void loggedOutAndEmptyConversations() throws Exception {
        People.locate(24.5, 118.1);
        TabActivity tab = openFriends();
        assertTrue(texts(friends(tab)).contains("登录/注册后才能看到相关内容"));
        click(tab, R.id.textViewMessage);
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(MessageConversationsActivity.class.getName(), next.getComponent().getClassName());
        MessageConversationsActivity list = Robolectric.buildActivity(MessageConversationsActivity.class, next).create().get();
        assertTrue(list.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        People.logIn(People.create("没人理"));
        final TabActivity tab2 = openFriends();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(friends(tab2)).contains("暂无聊天信息");
            }
        });
    }
}
