/*
 * Builds an AlertDialog holding two NumberPickers side by side, preset to the current month and
 * year. The picked pair reaches the listener only on OK; Cancel closes the dialog without a call.
 * With no listener set, OK only closes the dialog.
 */
package com.solbenia.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Picks a month and a year, this year or a later one, for an expiry date. OK hands them to the
 * listener as onDateSet(null, year, month 1 to 12, 0).
 */
public class MonthYearPickerDialog extends DialogFragment {

    /**
     * The years run from the current year Y through Y + 20, which gives 21 choices.
     */
    private static final int YEARS_AHEAD = 20;

    private DatePickerDialog.OnDateSetListener listener;

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();

        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH is 0-based, so one is added to fit the 1 to 12 picker; in March it reads
        // 2 and the picker shows 3.
        monthPicker.setValue(cal.get(Calendar.MONTH) + 1);

        final NumberPicker yearPicker = new NumberPicker(getActivity());
        int year = cal.get(Calendar.YEAR);
        yearPicker.setMinValue(year);
        yearPicker.setMaxValue(year + YEARS_AHEAD);
        yearPicker.setValue(year);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER);
        layout.addView(monthPicker);
        layout.addView(yearPicker);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The view argument is null and the day is 0. Listeners should read only
                        // the year and month, and take the month as 1-based, unlike the months
                        // DatePickerDialog hands out.
                        if (listener != null)
                            listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
