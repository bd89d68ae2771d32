/*
 * Draws the LETTERS column in equal cells that fill the padded height, and maps touches back to a
 * cell. The field chosen is shared by both paths: onTouchEvent sets it from the finger's y
 * position and onDraw highlights that cell. Down and move events shade the view's background, and
 * the listener is called only when the touched index changes. Up or cancel clears chosen and the
 * background, so touching the same letter again reports it again.
 */
package com.ll.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index of the city list: "#" (located city), "热" (hot cities) and "A".."Z". Touching or
 * dragging over a letter reports it once per change.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public static final String[] LETTERS = {"#", "热", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private static final int COLOR_NORMAL = 0xFF666666;
    private static final int COLOR_CHOSEN = 0xFF56CCBF;
    private static final int COLOR_TOUCH_BACKGROUND = 0x22000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    /**
     * Index into LETTERS of the highlighted cell. -1 means no cell is highlighted, and it is reset
     * to -1 on up or cancel.
     */
    private int chosen = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // Each letter gets an equal slice of the padded height, e.g. 560 px / 28 letters = 20 px
        // per cell.
        float cell = height / (float) LETTERS.length;
        float maxText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // The text size is capped at 12sp and at 80% of a cell, so a short bar shrinks the letters
        // instead of overlapping them. With 20 px cells the cap is 16 px, unless 12sp is smaller.
        paint.setTextSize(Math.min(maxText, cell * 0.8f));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this centres the glyph box vertically in the cell. For example,
        // cell 20, ascent -12, descent 3 gives (20 + 12 - 3) / 2 = 14.5 px below the cell top.
        float baselineOffset = (cell - metrics.ascent - metrics.descent) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? COLOR_CHOSEN : COLOR_NORMAL);
            canvas.drawText(LETTERS[i], width / 2f, getPaddingTop() + cell * i + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Y relative to the top padding, as a fraction of the content height, times 28. With
        // height 560, y 50 gives 2.5, which truncates to 2 ("A"). A touch slightly above the
        // padding (fraction above -1/28) truncates toward zero to 0; further above it stays
        // negative and is ignored below. A zero height gives -1.
        int index = height <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                setBackgroundColor(Color.TRANSPARENT);
                invalidate();
                break;
            default:
                // Every event other than up or cancel shades the bar, including a drag outside the
                // letter range.
                setBackgroundColor(COLOR_TOUCH_BACKGROUND);
                // Dragging past either end gives an out-of-range index, which keeps the last
                // chosen letter instead of reporting anything.
                if (index != chosen && index >= 0 && index < LETTERS.length) {
                    chosen = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
        }
        // Consuming every event, down included, keeps the move and up events of the gesture coming
        // to this view.
        return true;
    }
}
