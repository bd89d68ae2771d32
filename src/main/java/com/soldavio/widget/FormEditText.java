/*
 * Form row whose widget is a single-line, right-aligned EditText with a transparent background.
 * Every constructor builds the widget through initWithHint, on the themed context from BaseForm.
 * getText and setText read and write the text of the installed widget. The flag in the
 * five-argument constructor limits the keyboard to numbers.
 */
package com.soldavio.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ll.App;
import com.ll.R;

public class FormEditText extends BaseForm<EditText> {

	public FormEditText(Context ctx, ViewGroup parent, CharSequence label,
			CharSequence hint) {
		super(ctx, parent, label);
		initWithHint(hint, false);
	}

	public FormEditText(Context ctx, ViewGroup parent, CharSequence label,
			CharSequence hint, boolean bNumber) {
		super(ctx, parent, label);
		initWithHint(hint, bNumber);
	}

	/**
	 * A row built this way has no hint.
	 */
	public FormEditText(View v, CharSequence label) {
		super(v, label);
		initWithHint(null, false);
	}

	public FormEditText(View v, CharSequence label, CharSequence hint) {
		super(v, label);

		initWithHint(hint, false);
	}

	private void initWithHint(CharSequence hint, boolean bNumber) {

		EditText edittext = new EditText(getContext());
		// The explicit color and size set below are applied after the text appearance, so they
		// override it. setTextSize(16) is in scaled pixels.
		edittext.setTextAppearance(getContext(), R.style.textAppearanceMedium);
		edittext.setHint(hint);
		edittext.setTextColor(Color.parseColor("#999999"));
		edittext.setHintTextColor(Color.parseColor("#aaaaaa"));
		edittext.setSingleLine(true);
		edittext.setTextSize(16);
		edittext.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		edittext.setBackgroundColor(getContext().getResources().getColor(
				android.R.color.transparent));
		if (bNumber) {
			// TYPE_CLASS_NUMBER with no variation flags accepts plain digits only, with no sign or
			// decimal point.
			edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		edittext.setOnFocusChangeListener(App.onFocusAutoClearHintListener);
		setWidgetView(edittext);
	}

	public String getText() {
		return getWidgetView().getText().toString();
	}

	public void setText(String text) {
		getWidgetView().setText(text);
	}

}
