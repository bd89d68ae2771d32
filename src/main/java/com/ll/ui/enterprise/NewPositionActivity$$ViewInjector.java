/*
 * Copies the required scrollView view from the source into NewPositionActivity's scrollView field,
 * with the finder handling its absence; reset clears that field again.
 */
package com.ll.ui.enterprise;

import android.view.View;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.ll.R;

public class NewPositionActivity$$ViewInjector {

	public static void inject(ButterKnife.Finder finder, final NewPositionActivity target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
		target.scrollView = (ScrollView)view;
	}

	public static void reset(NewPositionActivity target) {
		target.scrollView = null;
	}
}
