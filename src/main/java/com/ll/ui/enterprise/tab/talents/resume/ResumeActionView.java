/*
 * A RelativeLayout subclass that only forwards the three standard View constructors to its parent.
 * This lets it be created in code, or inflated from XML with attributes and optionally a default
 * style.
 */
package com.ll.ui.enterprise.tab.talents.resume;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ResumeActionView extends RelativeLayout{

    private LinearLayout container1;
    private LinearLayout container2;
    private LinearLayout container3;

    private Button notifyInterview;
    private Button dialPhone;
    private Button sendOliveBranch;
    private Button agree;
    private Button considering;
    private Button delete;
    private Button decline;
    private TextView desc;

    public ResumeActionView(Context context) {
        super(context);
    }

    /**
     * Used by layout inflation; attrs carries the attributes written in the XML.
     */
    public ResumeActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResumeActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
