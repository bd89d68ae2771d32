/*
 * Serves the device's contacts and SMS outbox from static row lists through one content provider,
 * and drives the invite screen opened from settings. One test lists, filters and ticks numbers,
 * checks the SMS composer intent, then fills the outbox and notifies it so that the resumed screen
 * posts a sticky count event. The other test gives no contacts and expects a dialog asking for
 * contacts access.
 */
package com.ll.friend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.ll.R;
import com.ll.ui.tab.setting.SettingActivity;
import com.soldavio.ui.InviteContactsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F6: invite phone contacts by SMS; the contacts and the sent messages are the device's. */
public class InviteTest extends SocialTestCase {
    /**
     * Only OUTBOX starts as a list, so tests assign CONTACTS and PHONES before openInvite; each
     * query iterates whichever list its URI picks.
     */
    static List<Object[]> CONTACTS, PHONES, OUTBOX = new ArrayList<>();

    /** The device's contacts provider and SMS store, as their rows. */
    public static class DeviceProvider extends ContentProvider {
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Authority sms reads the outbox, a path starting with /contacts reads contacts, and
            // any other path reads phone rows.
            boolean sms = "sms".equals(uri.getAuthority()), contacts = uri.getPath().startsWith("/contacts");
            // Projection, selection and sort are ignored, so each query returns every row in list
            // order, and each row must have as many values as the chosen columns.
            MatrixCursor c = new MatrixCursor(sms ? new String[]{"address", "body"} : contacts ? new String[]{"_id", "display_name", "sort_key"} : new String[]{"contact_id", "data1"});
            for (Object[] row : sms ? OUTBOX : contacts ? CONTACTS : PHONES) {
                c.addRow(row);
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The provider is registered under both authorities before the screen exists, so the screen's
     * queries see the lists the test set.
     */
    private static ActivityController<InviteContactsActivity> openInvite() throws Exception {
        Robolectric.buildContentProvider(DeviceProvider.class).create("com.android.contacts");
        Robolectric.buildContentProvider(DeviceProvider.class).create("sms");
        logIn(create("邀请人"));
        SettingActivity settings = start(SettingActivity.class, new Intent());
        // the starter is hidden (SettingActivity.java:173); its handler still starts the screen
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.buttonInviteContacts).getVisibility());
        settings.findViewById(R.id.buttonInviteContacts).performClick();
        return Robolectric.buildActivity(InviteContactsActivity.class, started(settings, InviteContactsActivity.class)).setup();
    }

    @Test
    public void tickedContactsGetTheSmsAndSentOnesAreSaved() throws Exception {
        // Contact 1 has two numbers and contact 2 has one, giving one row per number: 3 rows.
        CONTACTS = Arrays.asList(new Object[]{1, "张三", "zhangsan"}, new Object[]{2, "李四", "lisi"});
        PHONES = Arrays.asList(new Object[]{1, "13800000001"}, new Object[]{1, "13800000002"}, new Object[]{2, "13800000003"});
        ActivityController<InviteContactsActivity> controller = openInvite();
        InviteContactsActivity invite = controller.get();
        ListView list = (ListView) invite.findViewById(R.id.listView_contacts);
        assertEquals(3, list.getAdapter().getCount());
        // The search keeps only contact 2 and its single number: 1 row.
        type(invite, R.id.etSearch, "李");
        assertEquals(1, ((ListView) invite.findViewById(R.id.listView_contacts)).getAdapter().getCount());
        type(invite, R.id.etSearch, "");
        list = (ListView) invite.findViewById(R.id.listView_contacts);
        // Idling lets the cleared search lay the three rows out before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();

        Button inviteButton = (Button) invite.findViewById(R.id.titleBtnRight);
        assertFalse(inviteButton.isEnabled());
        // Rows 0 and 2 are contact 1's first number and contact 2's number, so the label counts 2
        // and the address extra joins those two with a semicolon.
        list.getChildAt(0).findViewById(R.id.checkBoxContanct).performClick();
        list.getChildAt(2).findViewById(R.id.checkBoxContanct).performClick();
        assertEquals("邀请(2)", inviteButton.getText().toString());
        inviteButton.performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("13800000001;13800000003", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("橄榄公社"));

        // the composer sends to both numbers, the outbox changes, the user comes back
        controller.pause().stop();
        String body = sms.getStringExtra("sms_body");
        // The outbox holds both invited numbers with the invite body plus one other message; the
        // event must count 2, so that extra row is not counted.
        OUTBOX = Arrays.asList(new Object[]{"13800000001", body}, new Object[]{"13800000003", body}, new Object[]{"13900000009", "别的短信"});
        // Notifying the outbox URI and idling delivers the change to observers while the screen is
        // stopped.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/outbox"), null);
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        EventBus bus = EventBus.getDefault();
        // The count is polled as a sticky event on the default bus.
        waitFor(() -> bus.getStickyEvent(InviteContactsActivity.InviteContactsEvent.class) != null);
        assertEquals(2, bus.getStickyEvent(InviteContactsActivity.InviteContactsEvent.class).rows);
    }

    @Test
    public void noContactsAsksForThePermission() throws Exception {
        CONTACTS = PHONES = new ArrayList<>();
        openInvite();
        assertEquals("请授予访问通讯录的权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
