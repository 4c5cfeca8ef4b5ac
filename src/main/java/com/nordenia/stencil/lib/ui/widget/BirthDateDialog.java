/*
 * A DatePickerDialog with the library's custom style that forces any chosen or set date into an
 * optional [minDate, maxDate] range. Both updateDate and onDateChanged build a GregorianCalendar,
 * pass it through checkLimits, and give super the clamped fields. A null limit means that side has
 * no bound, and limits set later apply from the next update or change.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Changes to DatePickerDialog to allow setting minDate and maxDate limits
 */
public class BirthDateDialog extends DatePickerDialog {
        
        private Calendar minDate;
        private Calendar maxDate;
	/**
	 * monthOfYear is 0-based, as in Calendar.
	 */
	public BirthDateDialog(Context context,
			OnDateSetListener mDateListener, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, R.style.AlertDialogCustom, mDateListener, year, monthOfYear, dayOfMonth);
		
	}

        /**
         * Stores the caller's Calendar as given. It is only read when the next date is checked.
         */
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
                // The check compares references. checkLimits returns the very same object when the
                // date is in range, and otherwise returns minDate or maxDate. So a date before a
                // minDate on the 15th of a month becomes that 15th.
                if (date != fixdate) {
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
                // Only the values passed to super are clamped, in the same way as updateDate.
                if (fixdate != date) {
                        year = fixdate.get(Calendar.YEAR);
                        month = fixdate.get(Calendar.MONTH);
                        day = fixdate.get(Calendar.DATE);
                }
                super.onDateChanged(view, year, month, day);
        }

        /** Returns a Calendar limited by minDate and maxDate for date **/
        private static Calendar checkLimits(Calendar date, Calendar minDate, Calendar maxDate){
                // minDate is tested first, so a date before minDate returns minDate even when
                // maxDate is also set.
                return
                        (minDate!=null && date.before(minDate)) ?
                                minDate : ((maxDate != null && date.after(maxDate)) ? maxDate : date);
        }
}
