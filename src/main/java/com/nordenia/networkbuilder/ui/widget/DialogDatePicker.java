/*
 * Shows a DatePicker in a title-less dialog fragment and reports the choice through two listeners
 * that the caller supplies. onCreateView inflates the layout. onViewCreated reads the optional
 * arguments (hide-day flag, initial day, month and year, minimum and maximum dates) into the
 * picker and wires the Done and Close buttons. Both listeners must be set before either button is
 * pressed, because the click handlers call them without a null check.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.R;

import java.lang.reflect.Field;

public class DialogDatePicker extends DialogFragment {

	private static final String TAG = DialogDatePicker.class.getName();

	private DatePicker mDatePicker;

	private DatePickerDialog.OnDateSetListener setDateListener;

	private DatePickerDialog.OnDateSetListener cancelDateListener;
	
	private int year;
	private int month;
	private int day;
	private long minDate;
	private long maxDate;

	/**
	 * Done reports the month as 1 to 12 by adding one to the picker's zero-based month, so picker
	 * month 0 goes out as 1, and then it dismisses the dialog.
	 */
	private View.OnClickListener setDate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int day = mDatePicker.getDayOfMonth();
			int month = mDatePicker.getMonth()+1;
			int year = mDatePicker.getYear();
			setDateListener.onDateSet(mDatePicker, year, month, day);
			dismiss();
		}
	};

	private View.OnClickListener cancelDate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Close reports -1 for year, month and day, which lets the cancel listener tell a
			// cancellation from a real date.
			cancelDateListener.onDateSet(mDatePicker, -1, -1, -1);
			dismiss();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Touches outside the dialog do not close it, so the buttons are the intended way out.
		this.getDialog().setCanceledOnTouchOutside(false);
		mDatePicker = (DatePicker) view.findViewById(R.id.dlgDatePicker);
		if (getArguments() != null) {
			boolean hideDay = getArguments().getBoolean("HIDE_DAY_FIELD");
			
			if (hideDay) {
				try {
					// Hides the day column through reflection on the picker's private fields named
					// mDaySpinner or mDayPicker. Any failure is only logged, and the day column
					// then stays visible.
					Field fields[] = mDatePicker.getClass().getDeclaredFields();
					for (Field field : fields) {
						if (field.getName().equals("mDaySpinner") ||
								field.getName().equals("mDayPicker")) {
							field.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = field.get(mDatePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "onViewCreated()", ex);
				}
			}
			
			// Keys missing from the arguments read as 0, the Bundle default, so an absent MIN_DATE
			// becomes a minimum of 0 milliseconds.
			day = getArguments().getInt("DAY");
			// The arguments carry a month from 1 to 12, and one is subtracted for the zero-based
			// picker, so MONTH 3 becomes 2, matching the +1 on the Done path.
			month = getArguments().getInt("MONTH")-1;
			year = getArguments().getInt("YEAR");
			minDate = getArguments().getLong("MIN_DATE");
			// Extends the maximum by one day in milliseconds (1000*60*60*24 = 86,400,000, which
			// fits in an int).
			maxDate = getArguments().getLong("MAX_DATE") + 1000*60*60*24;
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
		View v = inflater.inflate(R.layout.date_dialog, null);
		// Removes the dialog's title bar so that only the inflated layout shows.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return v;
	}



	/**
	 * @param setDateListener
	 *            the setDateListener to set
	 */
	public void setDateListener(DatePickerDialog.OnDateSetListener setDateListener) {
		this.setDateListener = setDateListener;
	}

	/**
	 * @param cancelDateListener
	 *            the cancelDateListener to set
	 */
	public void cancelDateListener(DatePickerDialog.OnDateSetListener cancelDateListener) {
		this.cancelDateListener = cancelDateListener;
	}
}
