/*
 * Builds a labelled form row: a title TextView and a widget frame into which subclasses put a
 * single widget. One constructor inflates the row layout and adds it to a parent. The other wraps
 * a row view that already exists. Both then go through init, which binds the label and container
 * and sets the themed context. Subclasses create their widget with getContext() and install it
 * with setWidgetView. The dialog helpers then attach to that installed widget, so they must be
 * called after it is set.
 */
package com.soldavio.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ll.R;

/**
 * Base container for all kinds of preference widgets.
 * 
 */
public class BaseForm<W extends View> {

	private View baseView;
	private TextView labelView;
	private ViewGroup widgetContainer;
	private Context context;

	public BaseForm(Context ctx, ViewGroup parent, CharSequence label) {
		this.context = ctx;
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View v = inflater
				.inflate(R.layout.com_form_base, parent, false/* attachToRoot */);
		parent.addView(v);
		init(v, label);
	}

	public BaseForm(View v, CharSequence label) {
		init(v, label);
	}

	/**
	 * For example, 8 dp at a display density of 2.0 gives 16 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				metrics);
	}

	public Context getContext() {
		return context;
	}

	public ViewGroup getWidgetContainer() {
		return widgetContainer;
	}

	private void init(View base, CharSequence label) {
		baseView = base;
		// This replaces the context set by the first constructor, so getContext() always returns a
		// wrapper with AppTheme over the row view's own context.
		context = new ContextThemeWrapper(base.getContext(), R.style.AppTheme);

		labelView = (TextView) baseView.findViewById(android.R.id.title);
		labelView.setText(label);

		widgetContainer = (ViewGroup) baseView
				.findViewById(android.R.id.widget_frame);
	}

	/**
	 * The cast is unchecked, and the first child of the frame is taken as the widget. It is null
	 * if no widget has been set yet.
	 */
	public W getWidgetView() {
		ViewGroup container = getWidgetContainer();
		return (W) container.getChildAt(0);
	}

	/**
	 * Any earlier widget is removed first, so the frame always holds at most one child. A weight
	 * of 1 lets the widget take the free width.
	 */
	public void setWidgetView(W view) {
		getWidgetContainer().removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
		view.setLayoutParams(lp);
		getWidgetContainer().addView(view);
	}

	/**
	 * The same wrap-height params are also applied to the container, so the container can grow
	 * with a multi-line widget instead of filling the row height.
	 */
	public void setWidgetViewHeight(W view) {
		getWidgetContainer().removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

		view.setLayoutParams(lp);
		getWidgetContainer().addView(view);
		getWidgetContainer().setLayoutParams(lp);
	}

	/**
	 * The click listener goes on the widget view itself, so taps elsewhere on the row do not open
	 * the dialog.
	 */
	public void setOnClickDialogItems(final CharSequence[] items,
			final DialogInterface.OnClickListener onClickListener) {
		getWidgetView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createListDialog(items, onClickListener);
			}
		});
	}

	public void setOnClickDialogItems(final CharSequence[] items,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		getWidgetView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createListDialog(items, onClickListener, onCancelListener);
			}
		});
	}

	public void createListDialog(CharSequence[] items,
			DialogInterface.OnClickListener onClickListener) {
		createListDialog(items, onClickListener, null);
	}

	/**
	 * The dialog is shown at once. The click listener receives the index of the chosen item, and
	 * the cancel listener may be null.
	 */
	public void createListDialog(CharSequence[] items,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setItems(items, onClickListener)
				.setOnCancelListener(onCancelListener).show();
	}
}
