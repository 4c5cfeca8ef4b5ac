/*
 * Shows a date as read-only text that is only changed through a date-picker dialog. Touching or
 * focusing the view opens a DialogDatePicker whose bounds and day-field visibility depend on which
 * mode flag is set. The picked date is stored as a Calendar and written into the field in that
 * mode's format. Typing is blocked by swapping an edit-rejecting InputFilter in and out, and
 * isDialogVisible keeps more than one dialog from opening at a time.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.DialogDatePicker;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Calendar;
import java.util.Date;

public class PopupEditExpDate extends PopupEditText {
    private DialogDatePicker dateDialog;
    private boolean isDialogVisible;
    private int mDay, mMonth, mYear;
    private Context ctx;
    private InputFilter[] emptyInputFilter = new InputFilter[]{};
    /**
     * Holds the blocking filter while it is not installed; null means the blocker is currently set
     * on the view. Insertions are replaced with "", and deletions (empty source) give back the
     * replaced text, so every edit is undone.
     */
    private InputFilter[] savedInputFilters = new InputFilter[]{
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
                }
            }
    };
    /**
     * Stays null until a date is picked or setDate is called; showDialog then seeds the picker
     * from it instead of from today.
     */
    private Calendar date;
    /**
     * Only one mode is expected to be set; when several are, showDialog and the date listener both
     * check them in the order birthday, expiration, GST, party.
     */
    private boolean isBirthday;
    private boolean isExpirationDate;
    private boolean isGSTExpirationDate;
    private boolean isPartyDate;

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public PopupEditExpDate(Context context) {
        super(context);
        initView(context);
    }

    public PopupEditExpDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PopupEditExpDate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context ctx) {
        this.ctx = ctx;
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);
        isBirthday = false;
        isExpirationDate = false;
        isGSTExpirationDate = false;
        isPartyDate = false;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The filter is swapped in before the dialog opens, so the keyboard cannot change the text
        // while the picker is up. Losing focus lifts the filter again.
        if (focused) {
            disableInput();
            showDialog();
        } else {
            enableInput();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                requestFocus();
                showDialog();
            }
        }
        // Always consumes the event and skips the superclass, so a tap never moves the cursor or
        // brings up the keyboard. requestFocus may also reach showDialog through onFocusChanged,
        // and the visibility flag keeps this to one dialog.
        return true;
    }

    private void hideKeyBoard() {
        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void showDialog() {
        if (!isDialogVisible) {
            hideKeyBoard();

            isDialogVisible = true;
            dateDialog = new DialogDatePicker();
            dateDialog.setCancelable(false);
            dateDialog.setDateListener(dateSetListener);
            dateDialog.cancelDateListener(dateCancelListener);
            Bundle args = new Bundle();
            // With no mode flag set, no MIN_DATE, MAX_DATE or HIDE_DAY_FIELD key is put, and the
            // picker uses its own defaults.
            if (isBirthday) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, -18);
                // The result is used as a day count and turned into milliseconds, so MAX_DATE
                // falls 18 years plus one day before now.
                long daysIn18Years = Utils.daysBetween(cal.getTime(), new Date());
                daysIn18Years = daysIn18Years * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;

                long dayMax = 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;

                // A year is counted as 360 days, so 105 * 360 = 37800 days back from now.
                long dayMin = 105L /* Years */ * 360 /* Days */ * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;
                args.putLong("MAX_DATE", Calendar.getInstance().getTimeInMillis() - (daysIn18Years + dayMax));
                args.putLong("MIN_DATE", Calendar.getInstance().getTimeInMillis() - dayMin);
                args.putBoolean("HIDE_DAY_FIELD", false);
            } else if (isExpirationDate) {
                long dayMin = 20L /* Years */ * 360 /* Days */ * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;
                long dayMax = 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;
                args.putLong("MAX_DATE", Calendar.getInstance().getTimeInMillis() + dayMin);
                args.putLong("MIN_DATE", Calendar.getInstance().getTimeInMillis() + dayMax);
                args.putBoolean("HIDE_DAY_FIELD", true);
            } else if (isGSTExpirationDate || isPartyDate) {
                long dayMin = 20L /* Years */ * 360 /* Days */ * 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;
                args.putLong("MAX_DATE", Calendar.getInstance().getTimeInMillis() + dayMin);
                args.putLong("MIN_DATE", Calendar.getInstance().getTimeInMillis());
                args.putBoolean("HIDE_DAY_FIELD", false);
            }
            if (date != null) {
                args.putInt("DAY", date.get(Calendar.DATE));
                args.putInt("MONTH", date.get(Calendar.MONTH));
                args.putInt("YEAR", date.get(Calendar.YEAR));
            } else {
                args.putInt("DAY", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                args.putInt("MONTH", Calendar.getInstance().get(Calendar.MONTH) + 1);
                args.putInt("YEAR", Calendar.getInstance().get(Calendar.YEAR));
            }

            dateDialog.setArguments(args);
            // The context given to the constructor must be an Activity, or this cast throws.
            dateDialog.show(((Activity) ctx).getFragmentManager(), "DateDialog");
        }
    }

    /**
     * Puts the blocking filter back on the view and marks it as installed by nulling the saved
     * slot. It does nothing if the blocker is already on.
     */
    private void disableInput() {
        if (savedInputFilters != null) {
            setFilters(savedInputFilters);
            savedInputFilters = null;
        }
    }

    /**
     * Takes the blocking filter off, keeps it for disableInput, and clears the view's filters. It
     * does nothing if the blocker is already off.
     */
    private void enableInput() {
        if (savedInputFilters == null) {
            savedInputFilters = getFilters();
            setFilters(emptyInputFilter);
        }
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Only year, month and day are set, so the time of day is left at the current moment.
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            setDate(cal);
            enableInput();
            // Stays empty when no mode flag is set, so the field is cleared.
            String text = "";
            if (isBirthday) {
                String selectedMonth = "";
                if (monthOfYear < 10) {
                    selectedMonth = "0" + monthOfYear;
                } else {
                    selectedMonth = String.valueOf(monthOfYear);
                }
                // The day is not zero-padded here, so year 1990, month 5, day 7 becomes
                // "1990-05-7".
                text = year + "-" + selectedMonth + "-" + dayOfMonth;
            } else if (isExpirationDate) {
                String selectedMonth = monthOfYear < 10 ? "0" + monthOfYear : String.valueOf(monthOfYear);
                // For example, month 5 of 2030 becomes "05-2030".
                text = selectedMonth + "-" + year;
            } else if (isGSTExpirationDate) {
                String selectedMonth = monthOfYear < 10 ? "0" + monthOfYear : String.valueOf(monthOfYear);
                String selectedDay = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                text = year + "-" + selectedMonth + "-" + selectedDay;
            } else if (isPartyDate) {
                String selectedMonth = monthOfYear < 10 ? "0" + monthOfYear : String.valueOf(monthOfYear);
                String selectedDay = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                text = selectedMonth + "-" + selectedDay + "-" + year;
            }
            // TextView.setText runs the view's filters, so enableInput must come first or the
            // blocker would reject this text. The blocker goes back on right after.
            setText(text);
            disableInput();
            isDialogVisible = false;
        }
    };

    /**
     * Cancelling only unblocks a later showDialog and puts the blocker back on. The text and the
     * stored date stay as they were.
     */
    private DatePickerDialog.OnDateSetListener dateCancelListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            disableInput();
            isDialogVisible = false;
        }
    };

    /**
     * Like the other mode setters, this is read when the next dialog opens and the next date is
     * formatted.
     */
    public void setBirthday(boolean isBirthday) {
        this.isBirthday = isBirthday;
    }

    public void setExpirationDate(boolean isExpirationDate) {
        this.isExpirationDate = isExpirationDate;
    }

    public void setGSTExpirationDate(boolean isGSTExpirationDate) {
        this.isGSTExpirationDate = isGSTExpirationDate;
    }

    public void setPartyDate(boolean isPartyDate) {
        this.isPartyDate = isPartyDate;
    }
}
