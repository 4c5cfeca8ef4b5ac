/*
 * An EditText that the user cannot type into and that instead opens a birth-date picker on focus
 * or on a touch release, then writes the chosen date into the field. The same swapped InputFilter
 * scheme as the other popup fields blocks typing, and the text is written only between enableInput
 * and disableInput. isDialogVisible stops a second picker from opening while one is showing, and
 * both a date selection and a dismissal clear it.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A variant of EditText that shows a birth date dialog when clicked and writes the
 * selected date as year-month-day (day-month-year for Spanish).
 */
public class PopupEditBirthday extends PopupEditText {

	private int mYear;
	private int mMonth;
	private int mDay;

	private InputFilter[] emptyInputFilter = new InputFilter[] {};
	private InputFilter[] savedInputFilters = new InputFilter[] { new InputFilter() {
		public CharSequence filter(CharSequence src, int start, int end, Spanned dest,
				int dstart, int dend) {
			return (src.length() < 1) ? dest.subSequence(dstart, dend) : "";
		}
	} };
	private BirthDateDialog dialog;
	private boolean isDialogVisible;
	private InternalListener internalListener = new InternalListener();

	public PopupEditBirthday(Context context) {
		super(context);
		initView();
	}

	public PopupEditBirthday(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PopupEditBirthday(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Sets the stored date to today's month and day, 18 years back.
	 */
	private void initView(){
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR) - 18;

		// current month
		mMonth = c.get(Calendar.MONTH);
		// current day
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			disableInput();
			showDialog();
		} else {
			enableInput();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// requestFocus may already open the picker through onFocusChanged; the isDialogVisible
		// guard then makes the second showDialog call do nothing.
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
			requestFocus();
			showDialog();
		}
		
		return true;
	}

	/**
	 * Removing hasClearButton to use the dialog always
	 * @return boolean
	 */
	@Override
	protected boolean hasClearButton() {
		return false;
	}

	private void showDialog() {
		if (!isDialogVisible) {
			//If keyboard is showed, we hide it
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			
			isDialogVisible = true;
			
			Calendar c = Calendar.getInstance();
			// Every opening starts at today minus 18 years, not at the last date stored in mYear,
			// mMonth and mDay.
			int year = c.get(Calendar.YEAR) - 18;

			// current month
			int month = c.get(Calendar.MONTH);
			// current day
			int day = c.get(Calendar.DAY_OF_MONTH);

			dialog = new BirthDateDialog(getContext(), internalListener, year, month, day);

			// With current year Y, the picker allows dates from today's month and day in Y-110 up
			// to the same month and day in Y-18.
			Calendar min = Calendar.getInstance();
			min.add(Calendar.YEAR, -110);
			Calendar max = Calendar.getInstance();
			max.add(Calendar.YEAR, -18);

			//Setting the max and min date
			
			dialog.setMinDate(min);
			dialog.setMaxDate(max);
			
			// Also clears the flag when the picker is closed without a date, so the next touch can
			// reopen it.
			dialog.setOnDismissListener(internalListener);
			dialog.show();
		}
	}

	/**
	 * Disables keyboard input (makes non-editable)
	 */
	private void disableInput() {
		if (savedInputFilters != null) {
			setFilters(savedInputFilters);
			savedInputFilters = null;
		}
	}

	/**
	 * Enables keyboard input (makes editable)
	 */
	private void enableInput() {
		if (savedInputFilters == null) {
			savedInputFilters = getFilters();
			setFilters(emptyInputFilter);
		}
	}

	/**
	 * Bridges interaction between the dialog and this class.
	 */
	private class InternalListener implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener  {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			String birthday;
			enableInput();
			
			// monthOfYear counts from zero, hence the +1, and nothing is zero-padded. Example:
			// year 1990, monthOfYear 0, day 5 gives "5-1-1990" for a Spanish locale and "1990-1-5"
			// otherwise.
			if(Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH).equals("ES"))
				birthday = mDay+"-"+(mMonth+1)+"-"+mYear;
			else
				birthday = mYear+"-"+(mMonth+1)+"-"+mDay;
			setText(birthday);
			disableInput();
			
			isDialogVisible = false;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			isDialogVisible = false;			
		}
	}

}
