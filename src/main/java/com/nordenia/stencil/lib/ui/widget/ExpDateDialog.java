/*
 * A DatePickerDialog for month-and-year entry: its constructor hides the picker's day field, and
 * dates are clamped into an optional [minDate, maxDate] range. updateDate and onDateChanged both
 * pass a GregorianCalendar through checkLimits. They treat a result as clamped only when its year
 * or month differs, so an out-of-range day inside an allowed month is left alone. onDateChanged
 * also moves the picker itself to the clamped date.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Changes to DatePickerDialog to allow setting minDate and maxDate limits
 */
public class ExpDateDialog extends DatePickerDialog {
        
        private Calendar minDate;
        private Calendar maxDate;
	public ExpDateDialog(Context context,
			OnDateSetListener mDateListener, int year, int monthOfYear,
			int dayOfMonth) {
		// Uses the default dialog theme, not the library style that BirthDateDialog applies.
		super(context, mDateListener, year, monthOfYear, dayOfMonth);
		// Hide the day field through the picker's private fields
		try {
			// Finds the day widget among the picker class's declared fields by the names
			// mDaySpinner or mDayPicker and sets it to GONE. If reflection fails, the error is
			// logged and the day stays visible.
			Field f[] = getDatePicker().getClass().getDeclaredFields();
			for (Field field : f) {
				if (field.getName().equals("mDaySpinner") || field.getName().equals("mDayPicker")) {
					field.setAccessible(true);
					Object dayPicker = new Object();
					dayPicker = field.get(getDatePicker());
					((View) dayPicker).setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e) {
			Log.e("PopupEditExpDate", "onViewCreated()", e);
		}
	}

        public void setMaxDate(Calendar date) {
                maxDate = date;
        }

        public void setMinDate(Calendar date) {
                minDate = date;
        }

        @Override
        public void updateDate(int year, int month, int day) {
                Calendar date = new GregorianCalendar(year, month, day);
                Calendar fixdate = checkLimits(date, minDate, maxDate);
                // Only year and month are compared. If minDate is the 15th of a month and the date
                // is the 3rd of that same month, checkLimits returns minDate, but the months
                // match, so the 3rd is kept.
                if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR) || fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
                        year = fixdate.get(Calendar.YEAR);
                        month = fixdate.get(Calendar.MONTH);
                        day = fixdate.get(Calendar.DATE);
                }
                super.updateDate(year, month, day);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
                Calendar date =  new GregorianCalendar(year, month, day);
                Calendar fixdate = checkLimits(date, minDate, maxDate);
                if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR) || fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
                        year = fixdate.get(Calendar.YEAR);
                        month = fixdate.get(Calendar.MONTH);
                        day = fixdate.get(Calendar.DATE);
                        // The spinners are moved to the clamped month here, so the picker shows
                        // the range limit rather than the out-of-range choice.
                        view.updateDate(year, month, day);
                }
                super.onDateChanged(view, year, month, day);
        }

        /** Returns a Calendar limited by minDate and maxDate for date **/
        private static Calendar checkLimits(Calendar date, Calendar minDate, Calendar maxDate){
                // minDate is checked before maxDate, and a null limit leaves that side open.
                return
                        (minDate!=null && date.before(minDate)) ?
                                minDate : ((maxDate != null && date.after(maxDate)) ? maxDate : date);
        }
}
