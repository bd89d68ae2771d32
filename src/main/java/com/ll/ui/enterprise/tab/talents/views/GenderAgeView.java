/*
 * Shows an age as a small badge with a gender icon on its left and a gender-specific background.
 * init sizes both icons and sets text style and layout; fillData then swaps only the background
 * and left compound drawable for each bound item.
 */
package com.ll.ui.enterprise.tab.talents.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ll.R;

public class GenderAgeView extends TextView{

    /**
     * Field initializers run after the TextView super constructor returns but before init, so both
     * drawables exist when init sets their bounds.
     */
    private Drawable male = getResources().getDrawable(R.drawable.ic_gender_male);

    private Drawable female = getResources().getDrawable(R.drawable.ic_gender_female);

    public GenderAgeView(Context context) {
        super(context);
        init();
    }

    public GenderAgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenderAgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        int horizonPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        // setCompoundDrawables draws with each drawable's own bounds, so without these intrinsic
        // bounds the icons would have zero size.
        male.setBounds(0, 0, male.getIntrinsicWidth(), male.getIntrinsicHeight());
        female.setBounds(0,0,female.getIntrinsicWidth(),female.getIntrinsicHeight());
        setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        setTextColor(0xffffffff);
        setPadding(horizonPadding, 0, horizonPadding, 0);
        setLayoutParams(params);
    }

    public void fillData(String gender,String age){
        setText(age);
        setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
        // Only "1" picks the female icon and background; every other value, including empty, takes
        // the male branch. gender must be non-null because equals is called on it.
        if(gender.equals("1")){
            setBackgroundResource(R.drawable.ic_gender_female_bg);
            // Indices 1 to 3 are top, right and bottom, so only the left drawable is replaced and
            // the others are kept.
            setCompoundDrawables(female,getCompoundDrawables()[1],getCompoundDrawables()[2],getCompoundDrawables()[3]);
        }else{
            setBackgroundResource(R.drawable.ic_gender_male_bg);
            setCompoundDrawables(male,getCompoundDrawables()[1],getCompoundDrawables()[2],getCompoundDrawables()[3]);
        }
    }
}
