/*
 * Drives the chat page of the friend tab against the server. Messages are posted straight to the
 * server's send endpoint, then the tab's unread badge, the order of the conversation list, per-row
 * unread counts and one opened chat are checked as they load. The chat test sends, receives while
 * open, and returns a cancelled result so the row's unread mark hides; the other test covers the
 * logged-out hand-over to login and a user with no chats. The very tall screen keeps rows laid
 * out, which row() needs because it scans only shown children.
 */
package com.ll.friend;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ll.R;
import com.ll.ui.LoginActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.friend.MessageConversationActivity;
import com.ll.ui.tab.friend.MessageConversationsActivity;
import com.ll.ui.views.WeightedTabPageIndicator;
import com.soldavio.model.User;
import com.soldavio.response.MessageListResponse.Conversation;
import com.soldavio.response.MessageResponse.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F3 conversations, F4 one conversation, F5 unread badge: the 聊天 page of the 好友 tab. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class MessagesTest extends SocialTestCase {

    private static View friends(TabActivity tab) {
        return tab(tab, TabActivity.TAB_FRIEND, null).getView();
    }

    /**
     * Polls until the adapter holds exactly n items of that type; headers and footers are not
     * counted.
     */
    private static void waitForCount(ListView list, final Class<?> type, int n) throws Exception {
        waitFor(() -> items(list, type).size() == n);
    }

    /**
     * Messages go in through the server, not the UI, so they reach the screen as if sent by
     * another user.
     */
    private static void send(User from, User to, String text) throws Exception {
        post("/message/send", "from", from._id, "to", to._id, "content", text);
    }

    @Test
    public void unreadBadgeConversationsAndAChat() throws Exception {
        locate(24.5, 118.1);
        User me = logIn(create("收信人"));
        User a = create("发信甲");
        // Three unread messages from two senders: the badge shows 3, there are two conversations,
        // and the first sender's row shows 2 unread.
        send(a, me, "甲的第一条");
        send(a, me, "甲的第二条");
        send(create("发信乙"), me, "乙的问候");
        TabActivity tab = openTab(TabActivity.TAB_FRIEND).get();

        WeightedTabPageIndicator indicator = (WeightedTabPageIndicator) friends(tab).findViewById(R.id.viewPagerIndicator);
        waitFor(() -> texts(indicator.getTabView(0)).contains("3"));

        ListView conversations = list(tab(tab, TabActivity.TAB_FRIEND, "MessageConversationsFragment").getView());
        waitForCount(conversations, Conversation.class, 2);
        // The second sender's message is the newest, so that conversation comes first.
        assertTrue(texts(conversations).indexOf("乙的问候") < texts(conversations).indexOf("甲的第二条"));
        View rowA = row(conversations, "发信甲");
        assertEquals("2", ((TextView) rowA.findViewById(R.id.textViewUnread)).getText().toString());

        conversations.performItemClick(rowA, conversations.getPositionForView(rowA), 0);
        Intent chat = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(a._id, chat.getStringExtra("to"));
        ActivityController<MessageConversationActivity> controller = Robolectric.buildActivity(MessageConversationActivity.class, chat).setup();
        MessageConversationActivity conversation = controller.get();
        ListView messages = list(conversation.getWindow().getDecorView());
        waitForCount(messages, Message.class, 2);
        assertTrue(texts(messages).indexOf("甲的第一条") < texts(messages).indexOf("甲的第二条"));

        // An empty submit adds nothing: the count reaches 3, not 4, only after the typed send.
        click(conversation, R.id.buttonSubmit);
        type(conversation, R.id.editTextMessage, "你好，收到了");
        click(conversation, R.id.buttonSubmit);
        waitForCount(messages, Message.class, 3);
        assertEquals("", ((TextView) conversation.findViewById(R.id.editTextMessage)).getText().toString());

        // A message sent while the chat is open must show up after the user's own reply.
        send(a, me, "甲的新消息");
        waitForCount(messages, Message.class, 4);
        assertTrue(texts(messages).indexOf("你好，收到了") < texts(messages).indexOf("甲的新消息"));
        // his next message comes in with the reloaded page after my send: both in the order sent
        send(a, me, "甲的再一条");
        type(conversation, R.id.editTextMessage, "好的，明天见");
        click(conversation, R.id.buttonSubmit);
        waitForCount(messages, Message.class, 6);
        assertTrue(texts(messages).indexOf("甲的再一条") < texts(messages).indexOf("好的，明天见"));

        // After the chat is destroyed, the cancelled result delivered to the tab must leave the
        // conversation read; its row is found by the latest text.
        controller.pause().stop().destroy();
        shadowOf(tab).receiveResult(chat, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, row(conversations, "好的，明天见").findViewById(R.id.textViewUnread).getVisibility());
    }

    @Test
    public void loggedOutAndEmptyConversations() throws Exception {
        locate(24.5, 118.1);
        TabActivity tab = openTab(TabActivity.TAB_FRIEND).get();
        assertTrue(texts(friends(tab)).contains("登录/注册后才能看到相关内容"));
        click(tab, R.id.textViewMessage);
        Intent next = started(tab, MessageConversationsActivity.class);
        // logged out: the screen hands over to the login screen without crashing (SLIPS F1)
        MessageConversationsActivity list = Robolectric.buildActivity(MessageConversationsActivity.class, next).create().get();
        assertTrue(list.isFinishing());
        started(list, LoginActivity.class);

        logIn(create("没人理"));
        // A second tab screen is opened after logging in, and the empty-chats text is awaited
        // there.
        TabActivity tab2 = openTab(TabActivity.TAB_FRIEND).get();
        waitFor(() -> texts(friends(tab2)).contains("暂无聊天信息"));
    }
}
