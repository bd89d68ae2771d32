/*
 * Abstract controller for an empty-state panel with a title, subtitle, action button and icon,
 * inflated into a FrameLayout with id emptyFragment. The constructor calls onCreateView, which
 * inflates the layout, binds the fields and gives the button rounded corners. show then calls
 * populateUI to fill blank texts from the subclass getters and hide whatever stays empty, before
 * toggling the panel. Text set through the setters before show wins over the getters, and the
 * button's click runs the subclass's performNext.
 */
package com.ll.ui.controllers;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ll.App;
import com.ll.R;

/**
 * Ui简化管理
 */
public abstract class EmptyViewController {
    private View rootView;
    @InjectView(R.id.textViewTitle)
    TextView textViewTitle;
    @InjectView(R.id.textViewSubTitle)
    TextView textViewSubTitle;
    @InjectView(R.id.button)
    Button button;
    @InjectView(R.id.imageView)
    ImageView icon;

    FrameLayout emptyFragment;

    /**
     * onCreateView runs inside this constructor, before a subclass's own field initializers, so an
     * override must not rely on subclass fields. With a null view nothing is inflated and rootView
     * stays null, so show does nothing.
     */
    public EmptyViewController(View view){
        if(view!=null){
            emptyFragment = (FrameLayout)view.findViewById(R.id.emptyFragment);
            View emptyView = onCreateView(LayoutInflater.from(view.getContext()), emptyFragment);
            emptyFragment.addView(emptyView);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.no_data, container, false);
        rootView = v;
        ButterKnife.inject(this, v);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(App.getDip1()*2);
        drawable.setColor(Color.parseColor("#56ccbf"));
        button.setBackgroundDrawable(drawable);
        return v;
    }

    protected void populateUI() {
        String title = getTitle();
        String subTitle = getSubTitle();
        String buttonText = getButtonText();
        // Only blank texts take the getter values, so text set earlier keeps its value; e.g. after
        // setTitle("A"), getTitle's result is ignored.
        if (textViewTitle.getText().toString().isEmpty()) {
            textViewTitle.setText(title);
        }
        if (textViewSubTitle.getText().toString().isEmpty()) {
            textViewSubTitle.setText(subTitle);
        }
        if (button.getText().toString().isEmpty()) {
            button.setText(buttonText);
        }

        // Any part still empty, e.g. when a getter returns null or "", is removed from the layout
        // with GONE rather than left as a blank gap.
        if (TextUtils.isEmpty(textViewTitle.getText())) {
            textViewTitle.setVisibility(View.GONE);
        } else {
            textViewTitle.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(textViewSubTitle.getText())) {
            textViewSubTitle.setVisibility(View.GONE);
        } else {
            textViewSubTitle.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(button.getText())) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.button)
    public void onClickButton() {
        performNext();
    }

    public void show(boolean show) {
        if (rootView != null) {
            populateUI();
            // Hiding uses INVISIBLE, so the panel keeps its space in the parent.
            rootView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setTitle(String title){
        textViewTitle.setText(title);
    }

    public void setButtonText(String buttonText)
    {
        button.setText(buttonText);
    }
    public void setSubTitle(String subTitle){
        textViewSubTitle.setText(subTitle);
    }

    public abstract void performNext();

    public abstract String getTitle();

    public abstract String getSubTitle();

    public abstract String getButtonText();

    /**
     * Replaces the bound listener, so afterwards clicks no longer reach performNext; a null
     * listener is ignored.
     */
    public void setOnClickListener(View.OnClickListener listener){
        if(listener!=null){
            button.setOnClickListener(listener);
        }
    }

    public void setFriendlyIcon(int resId) {
        if (icon != null) {
            icon.setImageResource(resId);
        }
    }
}
