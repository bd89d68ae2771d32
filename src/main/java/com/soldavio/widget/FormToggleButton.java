/*
 * Form row whose widget is an ImageView used as an on/off switch. The on/off state is kept as a
 * checked flag in the image's state set, not in a field. setValue merges the flag in, getValue
 * reads it back from the view's drawable state, and each click flips it. The second constructor
 * builds a two-state drawable from the given images and passes touches anywhere on the row to the
 * image.
 */
package com.soldavio.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ll.R;

import org.apache.commons.lang3.ArrayUtils;

public class FormToggleButton extends BaseForm<ImageView> implements
		View.OnClickListener {

	public FormToggleButton(View v, CharSequence label, CharSequence hint) {
		super(v, label);

		ImageView imageview = new ImageView(getContext());
		// The on and off look comes from the toggle_btn_layer drawable resource.
		imageview.setImageResource(R.drawable.toggle_btn_layer);
		imageview.setOnClickListener(this);
		setWidgetView(imageview);
	}

	public FormToggleButton(View v, CharSequence label, CharSequence hint,
			Drawable openDrawable, Drawable closeDrawable) {
		super(v, label);

		final ImageView imageview = new ImageView(getContext());
		StateListDrawable stateListDraw = new StateListDrawable();
		// A StateListDrawable uses the first matching entry. The empty state set matches every
		// state, so it must be added after the checked entry.
		stateListDraw.addState(
				new int[] { android.R.attr.state_checked }/*ON_STATE*/,
				openDrawable);
		stateListDraw.addState(ArrayUtils.EMPTY_INT_ARRAY/*OFF_STATE*/,
				closeDrawable);

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT), stateListDraw });

		// The layers get platform ids, so the background and toggle layers can later be found with
		// findDrawableByLayerId.
		layerDrawable.setId(0, android.R.id.background);
		layerDrawable.setId(1, android.R.id.toggle);

		imageview.setImageDrawable(layerDrawable);
		imageview.setOnClickListener(this);

		// touches on the whole row are forwarded to the toggle image
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The row consumes the touch only when the image does.
				return imageview.onTouchEvent(event);
			}
		});

		setWidgetView(imageview);
	}

	/**
	 * This replaces the weighted params from the base class with plain wrap-content frame params,
	 * so the image keeps its own size.
	 */
	@Override
	public void setWidgetView(ImageView view) {
		getWidgetContainer().removeAllViews();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);
		getWidgetContainer().addView(view);
	}

	public boolean getValue() {
		ImageView imageview = getWidgetView();
		// setImageState with merge set to true adds the image state into the view's drawable
		// state, so the checked flag can be read back here.
		int[] state = imageview.getDrawableState();
		return ArrayUtils.contains(state, android.R.attr.state_checked);
	}

	public void setValue(boolean isChecked) {
		// Merging keeps the view's own states, such as pressed, alongside the checked flag.
		getWidgetView().setImageState(
				isChecked ? new int[] { android.R.attr.state_checked }
						: new int[] {}, true);
	}

	@Override
	public void onClick(View v) {
		// The state is read before it is flipped, so each click toggles the switch exactly once.
		boolean isChecked = getValue();
		setValue(!isChecked);
	}
}
