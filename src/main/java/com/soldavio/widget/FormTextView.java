/*
 * Form row that shows a read-only TextView and can open a list dialog to choose an entry. It keeps
 * a displayed name, which is the view's text, apart from a stored value. The two are linked by
 * parallel name and value arrays through a NameValueMapper. The default mapper reads the arrays
 * stored by the two-array setOnClickDialogItems, so mapping returns null until that has been
 * called. A greyed copy of the placeholder text is shown when a value has no name.
 */
package com.soldavio.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ll.R;

import java.util.Arrays;
import java.util.List;

public class FormTextView extends BaseForm<TextView> {

	/**
	 * Converts between displayed names and stored values. Either method returns null when it has
	 * no match.
	 */
	public interface NameValueMapper {
		String nameToValue(String name);

		String valueToName(String value);
	}

	/**
	 * The default mapper reads the names and values fields each time it is called, not when it is
	 * created, so arrays set later are picked up.
	 */
	private final NameValueMapper defaultMapper = new NameValueMapper() {

		// The result is looked up by position. For example, with names {"Male","Female"} and
		// values {"1","2"}, mapValues(names, values, "2") finds index 1 in values and returns
		// "Female". If the source holds duplicates, the first one wins. A missing entry or a short
		// target array gives null.
		public String mapValues(String[] toArray, String[] fromArray, String from) {
			if (toArray == null || fromArray == null || from == null)
				return null;
			List<String> list = Arrays.asList(fromArray);
			int toIndex = list.indexOf(from);
			String result = null;
			if (toIndex != -1 && toIndex < toArray.length) {
				result = toArray[toIndex];
			}
			return result;
		}

		@Override
		public String valueToName(String value) {
			return mapValues(names, values, value);
		}

		@Override
		public String nameToValue(String name) {
			return mapValues(values, names, name);
		}
	};

	/**
	 * This is the placeholder text with a light grey span, built in initDetail. setValue shows it
	 * when the mapper finds no name.
	 */
	private CharSequence defaultName;
	private NameValueMapper mapper = defaultMapper;

	/**
	 * The stored value is independent of the visible text. It changes only through setValue and
	 * setName.
	 */
	private String value;
	private String[] names;
	private String[] values;

	public FormTextView(Context ctx, ViewGroup parent, CharSequence label,
			String textNull) {
		super(ctx, parent, label);
		initDetail(textNull);
	}

	public FormTextView(Context ctx, ViewGroup parent, CharSequence label,
			String textNull, boolean singleLine) {
		super(ctx, parent, label);
		initDetail(textNull, singleLine);
	}

	public FormTextView(View v, CharSequence label, String textNull) {
		super(v, label);
		initDetail(textNull);
	}

	/**
	 * textNull must not be null, since its length is read. The view first shows it as plain text,
	 * and the grey version is used only later by setValue.
	 */
	private void initDetail(String textNull) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(textNull);
		spannable.setSpan(new ForegroundColorSpan(0xFFCCCCCC), 0,
				textNull.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		defaultName = spannable;
		TextView textview = new TextView(getContext());
		textview.setTextAppearance(getContext(), R.style.textAppearanceMedium);
		textview.setText(textNull);
		textview.setTextColor(Color.parseColor("#999999"));
		textview.setSingleLine(true);
		textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textview.setBackgroundColor(getContext().getResources().getColor(
				android.R.color.transparent));
		// This is 8 dp converted to pixels, used as padding on all four sides.
		int padding = (int) dipToPixels(getContext(), 8);
		textview.setPadding(padding, padding, padding, padding);

		setWidgetView(textview);
	}

	/**
	 * This matches the other initDetail except for line mode. A multi-line view goes through
	 * setWidgetViewHeight so that the row can grow in height.
	 */
	private void initDetail(String textNull, boolean singleLine) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(textNull);
		spannable.setSpan(new ForegroundColorSpan(0xFFCCCCCC), 0,
				textNull.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		defaultName = spannable;
		TextView textview = new TextView(getContext());
		textview.setTextAppearance(getContext(), R.style.textAppearanceMedium);
		textview.setText(textNull);
		textview.setTextColor(Color.parseColor("#999999"));
		textview.setSingleLine(singleLine);
		textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textview.setBackgroundColor(getContext().getResources().getColor(
				android.R.color.transparent));
		int padding = (int) dipToPixels(getContext(), 8);
		textview.setPadding(padding, padding, padding, padding);

		if (singleLine) {
			setWidgetView(textview);
		} else {
			setWidgetViewHeight(textview);
		}

	}

	public String getText() {
		return getWidgetView().getText().toString();
	}

	public void setText(CharSequence text) {
		getWidgetView().setText(text);
	}

	/**
	 * Only the text changes on selection. The stored value is left as it was.
	 */
	public void setOnClickDialogItems(final String[] constItems) {
		super.setOnClickDialogItems(constItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setText(constItems[which]);
			}
		});
	}

	/**
	 * The arrays must be parallel. The click handler sets the name and then calls setValue, which
	 * maps the value back through the mapper. If values repeat, the text may change to the first
	 * name with that value.
	 */
	public void setOnClickDialogItems(final String[] itemsName,
			final String[] itemsValue) {
		names = itemsName;
		values = itemsValue;
		super.setOnClickDialogItems(itemsName, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setText(itemsName[which]);
				setValue(itemsValue[which]);
			}
		});
	}

	/**
	 * A null mapper stops setValue from changing the text at all.
	 */
	public void setNameValueMapper(NameValueMapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * For example, with the arrays above, setValue("1", true) shows "Male", while setValue("9",
	 * true) shows the grey placeholder. Either way the value is stored.
	 */
	public void setValue(String value, boolean updateName) {
		if (updateName && mapper != null) {
			String name = mapper.valueToName(value);
			if (name != null)
				setText(name);
			else
				setText(defaultName);
		}

		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		setValue(value, true);
	}

	/**
	 * A name with no matching value is ignored, and both text and value stay as they were. The
	 * value is stored without mapping it back again.
	 */
	public void setName(String name) {
		String value = mapper.nameToValue(name);
		if (value != null) {
			setText(name);
			setValue(value, false);
		}
	}
}
