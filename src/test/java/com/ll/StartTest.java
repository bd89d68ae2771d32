package com.ll;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.ll.ui.HelperActivity;
import com.ll.ui.IdentityActivity;
import com.ll.ui.LoginActivity;
import com.ll.ui.MainActivity;
import com.ll.ui.enterprise.ClientType;
import com.ll.ui.tab.TabActivity;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1-S3: splash, intro pages and the identity choice, as the launcher runs them. */
public class StartTest extends AppTestCase {

    private IdentityActivity firstStartToIdentity() {
        MainActivity main = start(MainActivity.class, new Intent());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(main.isFinishing());
        HelperActivity helper = follow(main, HelperActivity.class);
        // swiping past the last picture leads on
        ((ViewPager) helper.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return follow(helper, IdentityActivity.class);
    }

    @Test
    public void personalIdentityOpensTheTabScreen() {
        IdentityActivity identity = firstStartToIdentity();
        click(identity, R.id.personal);
        assertEquals(ClientType.PERSONAL, UserStorage.get().getClientType());
        TabActivity tab = follow(identity, TabActivity.class);
        assertNotNull(TabActivity.instance);
        assertEquals(tab, TabActivity.instance);
    }
}
