/*
 * A search bar made of an EditText, a search button and a clear icon, configured from XML
 * attributes for text size, hint, background, simplified style and input handling. init reads the
 * attributes, inflates the layout, styles the box and calls handleEvent. handleEvent wires the
 * listeners from the current flags, and each setter that changes a flag or the hint calls it
 * again. In input mode the box is editable and the clear icon follows whether it holds text.
 * Otherwise the box cannot take focus and a click reports onJump; search, clear and jump go to
 * OnSearchListener, and typed text goes to AfterTextChangedListener.
 */
package com.ll.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ll.R;

public class StyleSearchView extends LinearLayoutCompat {
    private static final boolean defaultHandleSearchBoxInputEvent = true;
    private static final boolean defaultSimplifiedStyle = true;
    private static int defaultHintResId = R.string.hint_job_name_required;
    private static final int defaultSearchBoxBackgroundResId = R.drawable.white_search_box;
    /**
     * Given in sp and converted to pixels in init when no searchTextSize attribute is set.
     */
    private static int defaultTextSize = 15;

    private int textSize;
    private int hintResId;
    private int searchBoxBackgroundResId = 0;
    private boolean isSimplifiedStyle = false;

    private boolean isHandleSearchBoxInputEvent = true;
    private ImageView clear;
    private EditText searchBox;
    private Button search;
    /**
     * Field initializers run after the super constructor returns, so getResources() works here and
     * the icon is ready when init runs.
     */
    private Drawable searchIcon = getResources().getDrawable(R.drawable.icon_search);
    private OnSearchListener listener;
    private AfterTextChangedListener afterTextChangedListener;
    /**
     * Kept so handleEvent can remove the previous watcher before adding a new one. Without this,
     * repeated handleEvent calls would stack watchers.
     */
    private TextWatcher textWatcher;

    public StyleSearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public StyleSearchView(Context context) {
        this(context, null);
    }

    private void init(final Context context, AttributeSet attributeSet, int defaultStyle) {
        // Converts using the scaled density; for example, 15 sp at a scaled density of 2.0 gives
        // 30 px.
        int defaultTextSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, defaultTextSize, context.getResources().getDisplayMetrics());

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.StyleSearchView, defaultStyle,
                0);
        textSize = typedArray.getDimensionPixelSize(R.styleable.StyleSearchView_searchTextSize, defaultTextSizePx);
        hintResId = typedArray.getResourceId(R.styleable.StyleSearchView_searchHint, defaultHintResId);
        searchBoxBackgroundResId = typedArray.getResourceId(R.styleable.StyleSearchView_searchBoxBackground, defaultSearchBoxBackgroundResId);
        isSimplifiedStyle = typedArray.getBoolean(R.styleable.StyleSearchView_simplifiedStyle, defaultSimplifiedStyle);
        isHandleSearchBoxInputEvent = typedArray.getBoolean(R.styleable.StyleSearchView_handleSearchBoxInput, defaultHandleSearchBoxInputEvent);
        // The TypedArray must be recycled after the last read.
        typedArray.recycle();

        View searchView = LayoutInflater.from(context).inflate(R.layout.view_search_box, this, true);
        searchBox = (EditText) searchView.findViewById(R.id.searchBox);
        search = (Button) searchView.findViewById(R.id.search);
        clear = (ImageView) searchView.findViewById(R.id.close);

        // textSize is already in pixels, so PX units avoid scaling it a second time.
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        searchBox.setHint(hintResId);
        searchBox.setBackgroundResource(searchBoxBackgroundResId);
        // setCompoundDrawables uses the drawable's bounds as given, so they are set to the icon's
        // intrinsic size first.
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        // Replaces only the left drawable and keeps the top, right and bottom drawables from the
        // layout.
        searchBox.setCompoundDrawables(searchIcon, searchBox.getCompoundDrawables()[1], searchBox.getCompoundDrawables()[2], searchBox.getCompoundDrawables()[3]);
        searchBox.setCompoundDrawablePadding(20);
        handleEvent();
    }

    /**
     * Whitespace-only text counts as non-empty, so the clear icon stays visible for it.
     */
    private void handleClearButton() {
        if (searchBox.getText().toString().equals("")) {
            clear.setVisibility(GONE);
        } else {
            clear.setVisibility(VISIBLE);
        }
    }

    private void handleEvent() {
        handleClearButton();

        if (isSimplifiedStyle) {
            search.setVisibility(GONE);
        } else {
            search.setVisibility(VISIBLE);
            search.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports a search only when a listener is set and the trimmed text is
                    // non-empty. The trimmed text is what gets passed, so "  abc " arrives as
                    // "abc".
                    if (searchBox == null || search == null) return;

                    if (listener != null) {
                        if (!TextUtils.isEmpty(searchBox.getText().toString().trim())) {
                            listener.onSearch(searchBox.getText().toString().trim());
                        }
                    }
                }
            });
        }

        if (isHandleSearchBoxInputEvent) {
            // Empties the box, notifies onClearSearch, refreshes the icon and returns true to
            // consume the touch.
            clear.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    searchBox.setText("");
                    if (listener != null) {
                        listener.onClearSearch();
                    }
                    StyleSearchView.this.handleClearButton();
                    return true;
                }
            });
            searchBox.removeTextChangedListener(textWatcher);
            // onTextChanged keeps the clear icon in step with each edit, and afterTextChanged
            // forwards the full current text.
            searchBox.addTextChangedListener(textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    StyleSearchView.this.handleClearButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (afterTextChangedListener != null) {
                        afterTextChangedListener.afterTextChanged(s.toString());
                    }
                }
            });
        } else {
            // Without focus the keyboard does not open for the box, and a click on it is reported
            // as onJump.
            searchBox.setFocusable(false);
            searchBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onJump();
                    }
                }
            });
        }
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The watcher reads afterTextChangedListener each time it fires. handleEvent runs here to
     * rewire the listeners from the current flags.
     */
    public void setAfterTextChangedListener(AfterTextChangedListener listener) {
        this.afterTextChangedListener = listener;
        handleEvent();
    }

    public void setSimplifiedStyle(boolean isSimplifiedStyle) {
        this.isSimplifiedStyle = isSimplifiedStyle;
        handleEvent();
    }

    public void setHandleSearchBoxInputEvent(boolean isHandleSearchBoxInputEvent) {
        this.isHandleSearchBoxInputEvent = isHandleSearchBoxInputEvent;
        handleEvent();
    }

    public void setHintResId(int hintResId) {
        this.hintResId = hintResId;
        searchBox.setHint(hintResId);
        handleEvent();
    }

    /**
     * Clears focus only from the inner box and does not call the superclass method.
     */
    @Override
    public void clearFocus() {
        if (searchBox != null) {
            searchBox.clearFocus();
        }
    }

    public void requestSearchViewFocus() {
        if (searchBox != null) {
            searchBox.requestFocus();
        }

    }
}
