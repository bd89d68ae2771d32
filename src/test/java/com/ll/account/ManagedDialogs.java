package com.ll.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Managed dialogs as Android makes them: Robolectric's ShadowActivity asks only onCreateDialog(int),
 * while the app's screens build theirs in onCreateDialog(int, Bundle) (showDialog / showDialogSafely).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
        }
        dialog.dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = dialogs.remove(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
