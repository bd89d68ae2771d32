/*
 * Binds SettingsFragment's five buttons and their clicks for ButterKnife. inject looks up each
 * required view in source, assigns it to the matching public field, and sets a listener that
 * passes every click to target.onClick. The fragment's switch can therefore tell the buttons apart
 * by view id. reset nulls the same fields, so the fragment keeps no references to a destroyed view
 * hierarchy.
 */
package com.ll.ui.enterprise.tab.settings;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.ll.R;

public class SettingsFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.ll.ui.enterprise.tab.settings.SettingsFragment target, Object source) {
        View view;
        // findRequiredView fails, with this description naming the field and method that need the
        // id, instead of returning null when the id is absent from source.
        view = finder.findRequiredView(source, R.id.certificate, "field 'certificate' and method 'onClick'");
        // The cast requires the layout to declare this id as a Button.
        target.certificate = (Button) view;
        // The target is captured as final, so every listener calls the same fragment instance that
        // was injected.
        view.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(
                            android.view.View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.info, "field 'info' and method 'onClick'");
        target.info = (Button) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(
                            android.view.View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.modifyPassword, "field 'modifyPassword' and method 'onClick'");
        target.modifyPassword = (Button) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(
                            android.view.View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.modifyAccount, "field 'modifyAccount' and method 'onClick'");
        target.modifyAccount = (Button) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(
                            android.view.View p0) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.aboutUs, "field 'aboutUs' and method 'onClick'");
        target.aboutUs = (Button) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(
                            android.view.View p0) {
                        target.onClick(p0);
                    }
                });
    }

    public static void reset(com.ll.ui.enterprise.tab.settings.SettingsFragment target) {
        // Only the fields are cleared; the click listeners remain on the views.
        target.certificate = null;
        target.info = null;
        target.modifyPassword = null;
        target.modifyAccount = null;
        target.aboutUs = null;
    }
}
