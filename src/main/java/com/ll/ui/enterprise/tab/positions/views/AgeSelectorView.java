/*
 * A compound view that lets the user pick either no age limit or an explicit age range, and checks
 * the typed range when it is read. Every constructor inflates the same layout through init. After
 * that, the two radio buttons call setAlternativeView, which shows or hides the range inputs and
 * resets their text. Callers fill the view with populate and read it back through isAgeUnlimited,
 * getAgeFrom and getAgeTo. The getters return ILLEGAL_AGE instead of a number whenever the text
 * does not parse or fails the bound they check.
 */
package com.ll.ui.enterprise.tab.positions.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.ll.R;

public class AgeSelectorView extends RelativeLayout implements View.OnClickListener {

    /**
     * Sentinel string stored and returned in place of an age that failed parsing or a bound check.
     */
    public static final String ILLEGAL_AGE = "illegal_age";
    private LinearLayout radioButtonContainer;
    private LinearLayout ageSelectorContainer;
    private EditText ageFromEditText;
    private EditText ageToEditText;
    private RadioButton unlimited;
    private RadioButton range;
    /**
     * Codes passed to setAlternativeView. It only tests for SHOW_UNLIMITED, so any other value
     * selects the range layout.
     */
    private static final int SHOW_UNLIMITED = 1;
    private static final int SHOW_RANGE = 2;

    private String ageFrom = null;
    private String ageTo = null;

    public AgeSelectorView(Context context) {
        super(context);
        init();
    }

    public AgeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AgeSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init () {
        // inflate layout
        inflate(getContext(), R.layout.view_age_selector, this);

        // Inflating with this view as root attaches the layout's children here, so these lookups
        // resolve. The listeners below must be set after the lookups.
        radioButtonContainer = (LinearLayout) findViewById(R.id.radioButtonContainer);
        ageSelectorContainer = (LinearLayout) findViewById(R.id.ageSelectorContainer);

        ageFromEditText = (EditText) findViewById(R.id.editText_age_from);
        ageToEditText = (EditText) findViewById(R.id.editText_age_to);

        unlimited = (RadioButton) findViewById(R.id.unlimited);
        range = (RadioButton) findViewById(R.id.range);

        unlimited.setOnClickListener(this);
        range.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unlimited:
                setAlternativeView(SHOW_UNLIMITED);
                ageFrom = "";
                ageTo = "";
                break;
            case R.id.range:
                setAlternativeView(SHOW_RANGE);
                break;
        }
    }

    public String getAgeFrom () {

        // Reads the text fresh on every call and overwrites the cached field. Example: " 16" trims
        // to "16" and is returned, while "15", "" or "abc" all give ILLEGAL_AGE. The "-1" that
        // unlimited mode writes also fails the 16 bound.
        ageFrom = ageFromEditText.getText().toString().trim();

        try {
            int decimalAgeFrom = Integer.valueOf(ageFrom);

            if (decimalAgeFrom < 16)
                ageFrom = ILLEGAL_AGE;

        } catch (NumberFormatException nfe) {
            ageFrom = ILLEGAL_AGE;
            nfe.printStackTrace();
        }

        return ageFrom;
    }

    public String getAgeTo () {

        // Only an upper bound is checked here. "70" is returned, "71" and non-numbers give
        // ILLEGAL_AGE, and the "-1" left by unlimited mode is returned unchanged.
        ageTo = ageToEditText.getText().toString().trim();

        try {
            int decimalAgeTo = Integer.valueOf(ageTo);

            if (decimalAgeTo > 70)
                ageTo = ILLEGAL_AGE;


        } catch (NumberFormatException nfe) {
            ageTo = ILLEGAL_AGE;
        }

        return ageTo;
    }

    public void populate (String ageFrom, String ageTo) {
        try {
            // Range mode is chosen only when both strings parse and 16 <= from <= to, e.g. ("18",
            // "30"). Inputs like ("30", "18"), ("12", "40"), or a null or non-numeric value fall
            // back to unlimited mode.
            int ageFromInteger = Integer.valueOf(ageFrom);
            int ageToInteger = Integer.valueOf(ageTo);

            if (ageFromInteger >= 16 && ageFromInteger <= ageToInteger) {
                setAlternativeView(SHOW_RANGE);

                // setAlternativeView has just emptied both fields, so the values must be written
                // after it, not before.
                ageFromEditText.setText(ageFrom);
                ageToEditText.setText(ageTo);
            } else {//illegal age
                setAlternativeView(SHOW_UNLIMITED);
                this.ageFrom = ILLEGAL_AGE;
                this.ageTo = ILLEGAL_AGE;
            }

        } catch (NumberFormatException nfe) {
            setAlternativeView(SHOW_UNLIMITED);
            this.ageFrom = ILLEGAL_AGE;
            this.ageTo = ILLEGAL_AGE;
            nfe.printStackTrace();
        }
    }

    public boolean isAgeUnlimited () {
        return unlimited.isChecked();
    }

    private void setAlternativeView(int code) {

        // Sets both radio buttons explicitly, so exactly one is checked afterwards no matter which
        // one triggered the call.
        if (code == SHOW_UNLIMITED) {
            ageSelectorContainer.setVisibility(GONE);
            unlimited.setChecked(true);
            range.setChecked(false);

            // The hidden fields get "-1", so a later getAgeFrom yields ILLEGAL_AGE while getAgeTo
            // returns "-1".
            ageFromEditText.setText("-1");
            ageToEditText.setText("-1");

        } else {
            ageSelectorContainer.setVisibility(VISIBLE);
            unlimited.setChecked(false);
            range.setChecked(true);

            // Entering range mode always empties both fields; populate writes its values
            // afterwards.
            ageFromEditText.setText("");
            ageToEditText.setText("");

        }

    }

}
