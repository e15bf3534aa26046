/*
 * Shows each picker in a plain FragmentActivity, presses OK, and reads what the shared listener
 * received. The month-year dialog gets no preset, so its result is compared with the current date.
 * The birth date fragment is handed year, month and day in its arguments and must give them back
 * as they were.
 */
package com.solbenia.fragments;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * The card expiry picker hands over a month from 1 to 12 (AddCreditCard writes it as "03/2025"),
 * while the birth date picker keeps Calendar's 0-based month both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Year, month and day from the latest onDateSet call. Each dialog overwrites them, so every
     * check runs straight after its own press.
     */
    private final int[] picked = new int[3];
    private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            picked[0] = year;
            picked[1] = month;
            picked[2] = day;
        }
    };

    /**
     * Idles the main looper so the shown dialog is ready before its positive button is looked up,
     * then idles again so work posted by the click finishes before asserting.
     */
    private static void pressOk() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expiryMonthIsOneBasedAndBirthDateMonthZeroBased() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Calendar now = Calendar.getInstance();

        MonthYearPickerDialog pd = new MonthYearPickerDialog();
        pd.setListener(listener);
        pd.show(activity.getSupportFragmentManager(), "MonthYearPickerDialog");
        pressOk();
        // With no preset, the dialog opens at the current year and month. In March, for example,
        // Calendar.MONTH is 2 and the listener gets 3.
        assertEquals(now.get(Calendar.YEAR), picked[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, picked[1]);

        DatePickerFragment date = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", 1990);
        // Month 0 is January, and day 31 is valid for it, so an unchanged round trip returns 1990,
        // 0 and 31.
        args.putInt("month", 0);
        args.putInt("day", 31);
        date.setArguments(args);
        date.setCallBack(listener);
        date.show(activity.getSupportFragmentManager(), "Date Picker");
        pressOk();
        assertEquals(1990, picked[0]);
        assertEquals(0, picked[1]);
        assertEquals(31, picked[2]);
    }
}
