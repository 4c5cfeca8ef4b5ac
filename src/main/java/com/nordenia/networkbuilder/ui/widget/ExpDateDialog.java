/*
 * Extends DatePickerDialog to pick an expiry month and year. The constructor hides the picker's
 * day column through reflection. updateDate and onDateChanged both pass the requested date through
 * checkLimits, so a date outside the optional minDate and maxDate Calendars snaps to the nearer
 * bound. The limits are kept only in this class and never handed to the DatePicker, so they take
 * effect only through these two overrides.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExpDateDialog extends DatePickerDialog {

    private Calendar maxDate;
    private Calendar minDate;
    
    public ExpDateDialog(Context context, OnDateSetListener mDateListener, int year, int monthOfYear, int dayOfMonth) {
        super(context, mDateListener, year, monthOfYear, dayOfMonth);
        
        try {
            // Looks up the picker's private day field by name; any failure is logged and the day
            // column stays visible.
            Field fields[] = getDatePicker().getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().equals("mDaySpinner") || field.getName().equals("mDayPicker")) {
                    field.setAccessible(true);
                    Object dayPicker = new Object();
                    dayPicker = field.get(getDatePicker());
                    ((View) dayPicker).setVisibility(View.GONE);
                }
        }
    }
    catch (Exception ex) {
        Log.e("PopupEditExpDate", "onViewCreated()", ex);
    }
}
    
    /**
     * Setting a limit does not re-check the date already shown; it applies from the next
     * updateDate or onDateChanged.
     */
    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }
    
    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    @Override
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        Calendar fixdate = checkLimits(date, minDate, maxDate);

        // Only a change of year or month counts as a correction, so the requested day survives
        // when the clamped date falls in the same month. With a maximum on the 10th of a month and
        // a request for the 20th of that month, checkLimits returns the maximum, but the year and
        // month match, so day 20 is kept.
        if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR)
                || fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
            year = fixdate.get(Calendar.YEAR);
            monthOfYear = fixdate.get(Calendar.MONTH);
            dayOfMonth = fixdate.get(Calendar.DAY_OF_MONTH);
        }
        super.updateDate(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        Calendar date = new GregorianCalendar(year, month, day);
        Calendar fixdate = checkLimits(date, minDate, maxDate);

        if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR)
                || fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
            year = fixdate.get(Calendar.YEAR);
            month = fixdate.get(Calendar.MONTH);
            day = fixdate.get(Calendar.DAY_OF_MONTH);
            // Moves the picker itself to the clamped date before the base class receives the
            // corrected values.
            view.updateDate(year, month, day);
        }
        super.onDateChanged(view, year, month, day);
    }



    // Check date and limits. Return check if date is in limits,
    // or CLOSEST valid date (max or min) if not.
    private static Calendar checkLimits(Calendar date, Calendar minDate, Calendar maxDate) {
        // The minimum is tested first, and a null limit skips its side. When the date is outside a
        // bound, the bound Calendar object itself is returned rather than a copy.
        Calendar fixdate;
        
        if (minDate != null && date.before(minDate)) {
            fixdate = minDate;
        }
        else if (maxDate != null && date.after(maxDate)) {
            fixdate = maxDate;
        }
        else {
            fixdate = date;
        }
        return fixdate;
    }

}
