/*
 * Shows the platform date or time picker, starting from a text value, and reports the choice to
 * the FlyActivity as a formatted string tagged with requestCode. Both pickers share parse, which
 * starts from the current moment and keeps it when the value cannot be read.
 */
package org.peldevo.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.peldevo.activity.FlyActivity;

public class FlyDateTime {
    /**
     * 以value（yyyy-MM-dd，为空或无法识别时为当前日期）为初始值显示日期选择框，
     * 选择结果交给activity.onFlyDateSelected(requestCode, 日期)
     */
    public static void showDatePickerDialog(final FlyActivity activity, String value, final String requestCode) {
        Calendar calendar = parse(value, "yyyy-MM-dd");
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months count from 0, hence the +1: January 5, 2022 arrives as month 0
                // and becomes 2022-01-05. Locale.US keeps the digits ASCII.
                activity.onFlyDateSelected(requestCode,
                        String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * 以value（HH:mm，为空或无法识别时为当前时间）为初始值显示时间选择框，
     * 选择结果交给activity.onFlyTimeSelected(requestCode, 时间)
     */
    public static void showTimePickerDialog(final FlyActivity activity, String value, final String requestCode) {
        Calendar calendar = parse(value, "HH:mm");
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                activity.onFlyTimeSelected(requestCode, String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    private static Calendar parse(String value, String pattern) {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects 2021-13-40 instead of rolling it forward. A null or empty
            // value also throws and is caught, so the picker starts at now.
            format.setLenient(false);
            calendar.setTime(format.parse(value));
        } catch (Exception e) {
            //无法识别时保留当前日期时间
        }
        return calendar;
    }
}
