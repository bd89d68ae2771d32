/*
 * Holds one Calendar as the chosen moment. The constructor seeds it from "yyyy-MM-dd HH:mm" text,
 * or keeps the current time. The dialog's pickers start from the calendar and write back to it
 * through onDateChanged and onTimeChanged, and each change retitles the dialog. The positive
 * button writes the formatted calendar into the given views. The dialog field holds the last
 * dialog this object opened, and only that dialog receives title updates.
 */
package com.ll.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date-and-time picker dialog: starts at the given "yyyy-MM-dd HH:mm" text (now if it does not
 * parse), shows the choice in its title and writes it in that format into the target views.
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    public static final String FORMAT = "yyyy-MM-dd HH:mm";

    private final Activity activity;
    private final Calendar calendar = Calendar.getInstance();
    private AlertDialog dialog;

    public DateTimePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        if (!TextUtils.isEmpty(initDateTime)) {
            try {
                // Surrounding spaces are trimmed first, and unparseable text keeps the current
                // time. SimpleDateFormat is lenient by default, so an out-of-range field rolls
                // over: "2014-13-01 10:00" becomes January 2015.
                calendar.setTime(newFormat().parse(initDateTime.trim()));
            } catch (ParseException e) {
                // keep now
            }
        }
    }

    private static SimpleDateFormat newFormat() {
        // A new instance is made on each call because SimpleDateFormat keeps mutable state while
        // it works.
        return new SimpleDateFormat(FORMAT, Locale.CHINA);
    }

    /**
     * Opens the dialog; "设置" writes the chosen date and time into both views.
     */
    public AlertDialog dateTimePicKDialog(final TextView inputDate, final TextView inputDateTime) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        DatePicker datePicker = new DatePicker(activity);
        // Calendar.MONTH is 0-based, as DatePicker expects, so it is passed through unchanged.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);

        layout.addView(datePicker);
        layout.addView(timePicker);

        // The title starts with the seeded moment and is updated by updateTitle as the pickers
        // change.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(format())
                .setView(layout)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Formatting happens at click time, so every pick made after opening is
                        // included, and both views get the same full date-time text.
                        String text = format();
                        if (inputDate != null) {
                            inputDate.setText(text);
                        }
                        if (inputDateTime != null) {
                            inputDateTime.setText(text);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        return dialog;
    }

    private String format() {
        return newFormat().format(calendar.getTime());
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change; the hour and minute set by the time picker are kept.
        calendar.set(year, monthOfYear, dayOfMonth);
        updateTitle();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        updateTitle();
    }

    private void updateTitle() {
        // Guards against picker callbacks that come before the builder's result has been stored.
        if (dialog != null) {
            dialog.setTitle(format());
        }
    }
}
