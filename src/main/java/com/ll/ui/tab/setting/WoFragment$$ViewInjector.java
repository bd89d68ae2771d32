package com.ll.ui.tab.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class WoFragment$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final com.ll.ui.tab.setting.WoFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, com.ll.R.id.completePercentage, "field 'completePercentage'");
        target.completePercentage = (TextView) view;
        view = finder.findRequiredView(source, com.ll.R.id.completePercentageNum, "field 'completePercentageNum'");
        target.completePercentageNum = (TextView) view;
        view = finder.findRequiredView(source, com.ll.R.id.imageView_private_message, "field 'imageViewPrivateMessage'");
        target.imageViewPrivateMessage = (ImageView) view;
        view = finder.findRequiredView(source, com.ll.R.id.credit, "field 'credit'");
        target.credit = (TextView) view;
    }
    public static void reset(com.ll.ui.tab.setting.WoFragment target) {
        target.completePercentage = null;
        target.completePercentageNum = null;
        target.imageViewPrivateMessage = null;
        target.credit = null;
    }
}
