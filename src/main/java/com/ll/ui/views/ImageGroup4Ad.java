/*
 * ImageGroup variant for ads: on a click it runs the base handling first, then, when an action is
 * set, finds the clicked view's index among its parent's children.
 */
package com.ll.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ImageGroup4Ad extends ImageGroup {
    public ImageGroup4Ad(Context context) {
        super(context);
    }

    public ImageGroup4Ad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (getAction() != null && !TextUtils.isEmpty(getAction().getAction())) {
            try {
                // A parent that is not a ViewGroup, or no parent at all, throws inside the try and
                // is ignored; the index stays 0 when v is not a child.
                ViewGroup vg = (ViewGroup) getParent();
                int pos = 0;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (vg.getChildAt(i) == v) {
                        pos = i;
                        break;
                    }
                }
            } catch (Exception e) {
                // nothing
            }
        }
    }
}
