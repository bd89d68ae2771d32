/*
 * Provides an overlay panel for picking a gender (male, female or unlimited) and an age range on a
 * RangeBar whose thumb indices the code treats as 0 to 6. The result is collected in a static
 * Bundle under the keys gender, age_from and age_to. Button clicks and range changes write both to
 * the instance fields and to that bundle. The confirm button hides the panel and hands the bundle
 * to the registered Callback. The instance fields keep the raw thumb indices and the gender code
 * so the selection can be saved and restored.
 */
package com.ll.ui.enterprise.tab.talents.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.edmodo.rangebar.RangeBar;
import com.ll.R;

public class GenderAndAgeFilterView extends RelativeLayout {

    /**
     * Static, so all instances of this view share one bundle, and each init call resets it to the
     * defaults.
     */
    private static Bundle bundle = new Bundle();

    private static final String TAG = "GenderAndAgeFilterView";

    /**
     * ageFrom and ageTo hold RangeBar thumb indices as strings, not ages. The defaults 0 and 6
     * match the bundle defaults of age 16 and an empty upper age.
     */
    private String ageFrom = "0";

    private String ageTo = "6";

    /**
     * Gender code: "0" is set by the male button, "1" by female, and empty by unlimited.
     */
    private String gender = "";

    private Button confirm;

    private Button male;

    private Button female;

    private Button unlimited;

    private RangeBar rangeBar;

    public GenderAndAgeFilterView(Context context) {
        super(context);
        init();
    }

    public GenderAndAgeFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenderAndAgeFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_filter, this);
        confirm = (Button) findViewById(R.id.confirm);
        male = (Button) findViewById(R.id.male);
        female = (Button) findViewById(R.id.female);
        unlimited = (Button) findViewById(R.id.unlimited);
        rangeBar = (RangeBar) findViewById(R.id.rangeBar);

        rangeBar.setBarColor(Color.parseColor("#eeeeee"));
        rangeBar.setBarWeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
        rangeBar.setConnectingLineColor(Color.parseColor("#06c1ae"));
        rangeBar.setConnectingLineWeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        rangeBar.setThumbImageNormal(R.drawable.ic_range_bar_thumb);
        rangeBar.setThumbImagePressed(R.drawable.ic_range_bar_thumb);

        /** 初始化 **/
        bundle.putString("gender", "");
        // These defaults mirror thumb indices 0 and 6: index 0 maps to age 16, and index 6 to an
        // empty age_to.
        bundle.putString("age_from", "16");
        bundle.putString("age_to", "");

        male.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle.putString("gender", "0");
                gender = "0";
                male.setSelected(true);
                female.setSelected(false);
                unlimited.setSelected(false);
            }
        });

        female.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle.putString("gender", "1");
                gender = "1";
                male.setSelected(false);
                female.setSelected(true);
                unlimited.setSelected(false);
            }
        });

        unlimited.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle.putString("gender", "");
                gender = "";
                male.setSelected(false);
                female.setSelected(false);
                unlimited.setSelected(true);
            }
        });

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int left, int right) {
                // If the left index exceeds the right, the XOR swap orders them without a
                // temporary. For example, left 5 and right 2 become left 2 and right 5.
                if (left > right) {
                    left = left ^ right;
                    right = left ^ right;
                    left = left ^ right;
                }
                ageFrom = String.valueOf(left);
                ageTo = String.valueOf(right);
                // Each index step is five years. Index i maps to a lower age of i*5+15, except
                // index 0, which maps to 16. So left 2 gives 25 and left 0 gives 16.
                if (left == 0) {
                    bundle.putString("age_from", String.valueOf(left * 5 + 16));
                    Log.d(TAG, "left = " + (left * 5 + 16));
                } else {
                    bundle.putString("age_from", String.valueOf(left * 5 + 15));
                    Log.d(TAG, "left = " + (left * 5 + 15));
                }

                // Right index 6 stores an empty age_to. Otherwise the upper age is right*5+15, so
                // right 4 gives 35.
                if (right == 6) {
                    bundle.putString("age_to", "");
                    Log.d(TAG, "right = 无限 ");
                } else {
                    bundle.putString("age_to", String.valueOf(right * 5 + 15));
                    Log.d(TAG, "right = " + (right * 5 + 15));
                }
            }
        });

        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel hides itself before notifying. The callback receives the shared static
                // bundle object itself, not a snapshot.
                setVisibility(View.GONE);
                if (callback != null) {
                    callback.onGenderAndAgeSelected(bundle);
                }
            }
        });

        // Field initializers have already run here, so this sets the thumbs to indices 0 and 6 and
        // selects the unlimited button. Saved values are applied later in onRestoreInstanceState.
        rangeBar.setThumbIndices(Integer.valueOf(ageFrom), Integer.valueOf(ageTo));
        switch (gender) {
            case "":
                male.setSelected(false);
                female.setSelected(false);
                unlimited.setSelected(true);
                break;
            case "0":
                male.setSelected(true);
                female.setSelected(false);
                unlimited.setSelected(false);
                break;
            case "1":
                male.setSelected(false);
                female.setSelected(true);
                unlimited.setSelected(false);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this layout, so taps on the panel's
        // empty area do not fall through to views beneath it.
        return true;
    }



    public interface Callback {
        void onGenderAndAgeSelected(Bundle bundle);
    }

    private Callback callback;

    /**
     * Only one callback is kept: a later call replaces the earlier one, and null turns off
     * notification on confirm.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.gender = gender;
        ss.ageFrom = ageFrom;
        ss.ageTo = ageTo;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not produced by this class's onSaveInstanceState goes straight to the
        // superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        gender = ss.gender;
        ageFrom = ss.ageFrom;
        ageTo = ss.ageTo;
        // The thumbs are moved back to the saved indices. Clicking the button that matches the
        // saved gender ("0" male, "1" female, anything else unlimited) runs its listener, so the
        // gender field, the bundle's gender and the button selection all follow the restored
        // value.
        rangeBar.setThumbIndices(Integer.valueOf(ageFrom), Integer.valueOf(ageTo));
        ("0".equals(gender) ? male : "1".equals(gender) ? female : unlimited).performClick();
    }

    /**
     * Carries gender and the two thumb indices across instance-state saves. The Parcel constructor
     * must read the strings in the same order that writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        String gender;
        String ageFrom;
        String ageTo;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            gender = in.readString();
            ageFrom = in.readString();
            ageTo = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(gender);
            out.writeString(ageFrom);
            out.writeString(ageTo);
        }

        /**
         * Required by the Parcelable contract so the framework can rebuild a SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
