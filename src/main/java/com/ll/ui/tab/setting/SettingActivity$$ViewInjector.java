package com.ll.ui.tab.setting;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

public class SettingActivity$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final com.ll.ui.tab.setting.SettingActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, com.ll.R.id.imageButtonChangePassword, "field 'imageButtonChangePassword' and method 'onClick'");
        target.imageButtonChangePassword = (Button) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, com.ll.R.id.imageButtonLogout, "method 'onClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, com.ll.R.id.buttonFeedback, "method 'onClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, com.ll.R.id.buttonAbout, "method 'onClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, com.ll.R.id.buttonRate, "method 'onClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, com.ll.R.id.buttonInviteContacts, "method 'onClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
    }
    public static void reset(com.ll.ui.tab.setting.SettingActivity target) {
        target.imageButtonChangePassword = null;
    }
}
