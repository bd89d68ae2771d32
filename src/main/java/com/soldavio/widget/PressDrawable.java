/*
 * State-list drawable that shows the first drawable while pressed and the second otherwise.
 */
package com.soldavio.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class PressDrawable extends StateListDrawable {

	public PressDrawable(Drawable pressedDrawable, Drawable normalDrawable) {
		addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		// The empty state set matches everything, so it is added last as the fallback.
		addState(new int[] {}, normalDrawable);
	}
}
