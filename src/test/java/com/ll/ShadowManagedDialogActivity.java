package com.ll;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part: Robolectric's own Activity shadow builds managed dialogs through onCreateDialog(int) only,
 * whereas Android calls onCreateDialog(int, Bundle), which the app's screens override. This shadow lets the
 * framework's own showDialog/dismissDialog/removeDialog run, as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    protected void showDialog(int id) {
        reflector(Framework.class, realActivity).showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
