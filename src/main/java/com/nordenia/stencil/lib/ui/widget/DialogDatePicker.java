/*
 * A dialog fragment wrapping a DatePicker whose initial date, limits and optional day-field hiding
 * come from its argument Bundle. onCreateView inflates the layout without a title, and
 * onViewCreated then reads the arguments, sets the limits and date, and connects the Done and
 * Close buttons. Done reports the chosen date with a 1-based month to setDateListener. Close
 * reports -1 for year, month and day to cancelDateListener. Both listeners must be set before
 * their button is pressed.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.R;

import java.lang.reflect.Field;

/**
 * Date picker dialog extending DialogFragment.
 * The listener set with setDateListener handles whatever needs to be done after the value is set.
 * */
public class DialogDatePicker extends DialogFragment  {
	/**
	 * Assigned in onViewCreated. The click listeners read it, so they only work after the view
	 * exists.
	 */
	private DatePicker mDatePicker;


	private static final String TAG = DialogDatePicker.class.getName();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Touches outside do not close the dialog, so it ends only through Done or Close.
		getDialog().setCanceledOnTouchOutside(false);

		mDatePicker = (DatePicker) view.findViewById(R.id.dlgDatePicker);

		if(getArguments() != null){

			// Keys read from the Bundle are HIDE_DAY_FIELD, DAY, MONTH, YEAR, MIN_DATE and
			// MAX_DATE. Missing ones read as false or 0.
			boolean hide = getArguments().getBoolean("HIDE_DAY_FIELD"); // Obtengo mis Argumentos
			if(hide){
				// Hide the day field through the picker's private fields
				try {
					// Looks through the runtime picker class's own declared fields for a day
					// widget named mDaySpinner or mDayPicker and sets it to GONE. If none matches,
					// nothing is hidden, and any reflection failure is logged while the day stays
					// visible.
					Field f[] = mDatePicker.getClass().getDeclaredFields();
					for (Field field : f) {
						if (field.getName().equals("mDaySpinner") || field.getName().equals("mDayPicker")) {
							field.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = field.get(mDatePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				}
				catch (Exception e) {
					Log.e(TAG, "onViewCreated()", e);
				}
			}

			// Get values and set them on DatePicker.-
			day = getArguments().getInt("DAY");
			// MONTH is 1-based in the arguments and 0-based in DatePicker, so 3 becomes 2. The
			// Done listener adds the 1 back.
			month = getArguments().getInt("MONTH") - 1;
			year = getArguments().getInt("YEAR");
			minDate = getArguments().getLong("MIN_DATE");
			// The upper limit is pushed one day, 86,400,000 ms, past MAX_DATE.
			maxDate = getArguments().getLong("MAX_DATE") + DateUtils.DAY_IN_MILLIS;
			// Limits are applied before updateDate, so the starting date is set against the range
			// already in force.
			mDatePicker.setMaxDate(maxDate);
			mDatePicker.setMinDate(minDate);
			mDatePicker.updateDate(year, month, day);
		}

		view.findViewById(R.id.dlgDatePickerBtnDone).setOnClickListener(setDate);
		view.findViewById(R.id.dlgDatePickerBtnClose).setOnClickListener(cancelDate);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View view =  inflater.inflate(R.layout.date_dialog, container, false);
		// requestFeature must run before the dialog's content is added, which is why it is called
		// here in onCreateView rather than later.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return view;
	}

	private DatePickerDialog.OnDateSetListener setDateListener;
	/**
	 * Receives the picked date, with month in 1 to 12.
	 */
	public void setDateListener(DatePickerDialog.OnDateSetListener listener) {
		this.setDateListener = listener;
	}

	private DatePickerDialog.OnDateSetListener cancelDateListener;
	/**
	 * Receives (-1, -1, -1) when Close is pressed.
	 */
	public void cancelDateListener(DatePickerDialog.OnDateSetListener listener) {
		this.cancelDateListener = listener;
	}

	/**
	 * We will use following variable to set the value to these and show this
	 * as a initial step.
	 * */
	private long minDate;
	/**
	 * Upper limit in milliseconds, already including the extra day.
	 */
	private long maxDate;
	private int day;
	private int month;
	private int year;
	
	private View.OnClickListener setDate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int mDay = mDatePicker.getDayOfMonth();
			int mMonth = mDatePicker.getMonth();
			int mYear = mDatePicker.getYear();
			// Adds 1 to the month so callers get the same 1-based month they passed in MONTH.
			setDateListener.onDateSet(mDatePicker, mYear, mMonth + 1,
					mDay);

			dismiss();
		}

	};

	private View.OnClickListener cancelDate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The -1 values mark a cancel rather than a date.
			cancelDateListener.onDateSet(mDatePicker, -1, -1, -1);
			dismiss();
		}

	};
}
