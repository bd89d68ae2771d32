package com.ll.friend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ll.AppTestCase;
import com.ll.R;
import com.ll.ui.tab.setting.SettingActivity;
import com.soldavio.model.User;
import com.soldavio.ui.InviteContactsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F6: invite phone contacts by SMS; the contacts and the sent messages are the device's. */
public class InviteTest extends AppTestCase {
    static final List<Object[]> CONTACTS = new ArrayList<>();
    static final List<Object[]> PHONES = new ArrayList<>();
    static final List<Object[]> OUTBOX = new ArrayList<>();

    /** The device's contacts provider and SMS store, as their rows. */
    public static class DeviceProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            MatrixCursor c = new MatrixCursor("sms".equals(uri.getAuthority()) ? new String[]{"address", "body"}
                    : path.startsWith("/contacts") ? new String[]{"_id", "display_name", "sort_key"} : new String[]{"contact_id", "data1"});
            for (Object[] row : "sms".equals(uri.getAuthority()) ? OUTBOX : path.startsWith("/contacts") ? CONTACTS : PHONES) {
                c.addRow(row);
            }
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ActivityController<InviteContactsActivity> openInvite() throws Exception {
        Robolectric.buildContentProvider(DeviceProvider.class).create("com.android.contacts");
        Robolectric.buildContentProvider(DeviceProvider.class).create("sms");
        People.logIn(People.create("邀请人"));
        SettingActivity settings = start(SettingActivity.class, new Intent());
        // the starter is hidden (SettingActivity.java:173); its handler still starts the screen
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.buttonInviteContacts).getVisibility());
        settings.findViewById(R.id.buttonInviteContacts).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(InviteContactsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InviteContactsActivity.class, next).setup();
    }

    @Test
    public void tickedContactsGetTheSmsAndSentOnesAreSaved() throws Exception {
        CONTACTS.clear();
        PHONES.clear();
        OUTBOX.clear();
        CONTACTS.add(new Object[]{1, "张三", "zhangsan"});
        CONTACTS.add(new Object[]{2, "李四", "lisi"});
        PHONES.add(new Object[]{1, "13800000001"});
        PHONES.add(new Object[]{1, "13800000002"});
        PHONES.add(new Object[]{2, "13800000003"});
        ActivityController<InviteContactsActivity> controller = openInvite();
        InviteContactsActivity invite = controller.get();
        ListView list = (ListView) invite.findViewById(R.id.listView_contacts);
        assertEquals(3, list.getAdapter().getCount());
        type(invite, R.id.etSearch, "李");
        assertEquals(1, ((ListView) invite.findViewById(R.id.listView_contacts)).getAdapter().getCount());
        type(invite, R.id.etSearch, "");
        list = (ListView) invite.findViewById(R.id.listView_contacts);
        shadowOf(Looper.getMainLooper()).idle();

        Button inviteButton = (Button) invite.findViewById(R.id.titleBtnRight);
        assertFalse(inviteButton.isEnabled());
        list.getChildAt(0).findViewById(R.id.checkBoxContanct).performClick();
        list.getChildAt(2).findViewById(R.id.checkBoxContanct).performClick();
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.checkBoxContanct)).isChecked());
        assertEquals("邀请(2)", inviteButton.getText().toString());
        inviteButton.performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("13800000001;13800000003", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("橄榄公社"));

        // the composer sends to both numbers, the outbox changes, the user comes back
        controller.pause().stop();
        OUTBOX.add(new Object[]{"13800000001", sms.getStringExtra("sms_body")});
        OUTBOX.add(new Object[]{"13800000003", sms.getStringExtra("sms_body")});
        OUTBOX.add(new Object[]{"13900000009", "别的短信"});
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/outbox"), null);
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EventBus.getDefault().getStickyEvent(InviteContactsActivity.InviteContactsEvent.class) != null;
            }
        });
        assertEquals(2, EventBus.getDefault().getStickyEvent(InviteContactsActivity.InviteContactsEvent.class).rows);
    }

    @Test
    public void noContactsAsksForThePermission() throws Exception {
        CONTACTS.clear();
        PHONES.clear();
        openInvite();
        assertEquals("请授予访问通讯录的权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
