package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;

/**
 * Six PinEditText fields, one per digit. Each completed field appends its text to pin and passes
 * focus on; DEL anywhere clears everything.
 */
public class PinView extends LinearLayout implements PinEditText.OnNextFocusListener, View.OnKeyListener, View.OnFocusChangeListener {

    /** Listener when full pin code is input */
    private OnFullPinListener onFullPinListener;
    /** List of the pin */
    private ArrayList<PinEditText> mListPin = new ArrayList<PinEditText>();

    private String pin = "";

    /**
     * True only while nextFocus moves focus forward. Any other focus gain, such as a tap, restarts
     * entry from the first field.
     */
    private boolean isNextFocus = false;

    /**
     * Interface used to listen for full pin
     */
    public interface OnFullPinListener {


        /**
         * Called when the last pin digit has been entered.
         *
         * @param view the This views
         * @param pin The pin code
         */
        void onFullPin(View view, String pin);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated and mListPin stays empty. The size check in
        // nextFocus relies on this.
        if (!isInEditMode()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.stencil__view_pin, this);

            // Add listener to each of the edit text
            int[] views = getViews();
            for (int i = 0; i < views.length; i++) {
                PinEditText txtPin = (PinEditText) findViewById(views[i]);
                txtPin.setOnNextFocusListener(this);
                txtPin.setOnKeyListener(this);
                txtPin.setOnFocusChangeListener(this);
                // The position equals the field's index in mListPin, and nextFocus uses it as that
                // index.
                txtPin.setPosition(i);
                mListPin.add(txtPin);
            }
        }
    }

    /**
     * Sets the on pin complete listener.
     *
     * @param onPinCompleteListener the listener
     */
    public void setOnFullPinListener(OnFullPinListener onPinCompleteListener) {
        this.onFullPinListener = onPinCompleteListener;
    }

    /**
     * Get all the views ID in the layout
     *
     * @return array of id
     */
    private int[] getViews() {
        return new int[] {R.id.text_pin0, R.id.text_pin1, R.id.text_pin2, R.id.text_pin3,
                R.id.text_pin4, R.id.text_pin5};
    }

    @Override
    public void nextFocus(int position) {
        if (mListPin.size() != 0) {
            // Entered digits live only in pin, because each field is emptied once its digit has
            // been taken.
            pin += (mListPin.get(position).getText().toString());
            // If this is last pin
            if (position == mListPin.size() - 1) {
                // call the listener
                if (onFullPinListener != null)
                    onFullPinListener.onFullPin(this, pin);
            } else {
                // focus on the next pin
                isNextFocus = true;
                // This runs before the field is cleared, so when the field loses focus it still
                // holds text and gets the filled background.
                mListPin.get(position + 1).requestFocus();
            }
            // clear current text
            mListPin.get(position).setText("");
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // DEL on key-down discards the whole pin, not just one digit, and refocuses the first
        // field.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                reset(true);
                return true;
            }
        } else {
            // ENTER on key-up is consumed so it cannot act on the form.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onFocusChange(View v, boolean hasfocus) {
        if (hasfocus) {
            if (isNextFocus) {
                v.setBackgroundResource(R.drawable.pinview_edit_text_focused);
            } else {
                // reset
                reset(true);
                if (((PinEditText) v).getPosition() == 0) {
                    v.setBackgroundResource(R.drawable.pinview_edit_text_focused);
                }
            }
            // The flag covers only one focus change.
            isNextFocus = false;
        } else {
            // On losing focus, the background shows whether the field still holds a digit.
            String pin = ((PinEditText) v).getText().toString();
            if (pin.isEmpty()) {
                v.setBackgroundResource(R.drawable.pinview_edit_text_normal);
            } else {
                v.setBackgroundResource(R.drawable.pinview_edit_text_filled);
            }
        }
    }

    /**
     * Reset the view
     * @param start Whether it should restart, that is, focus the the first view
     */
    private void reset(boolean start) {
        pin = "";
        for (int i = 0; i < mListPin.size(); i++) {
            mListPin.get(i).setText("");
            mListPin.get(i).setBackgroundResource(R.drawable.pinview_edit_text_normal);
        }

        // start over
        if (start)
            mListPin.get(0).requestFocus();
    }

    /**
     * Check if user has input all pins.
     *
     * @return boolean
     */
    public boolean isFullPin() {
        // This assumes one character per field, so with six fields it needs a six-character pin.
        // In the layout editor both sides are zero and this returns true.
        return pin.length() == mListPin.size();
    }

    public String getPin() {
        // Returns "" until every field has been entered.
        return pin.length() == mListPin.size() ? pin : "";
    }

    /**
     * Clear the views and the pin code
     */
    public void clearPin() {
        // Unlike DEL or a tap, this does not move focus.
        reset(false);
    }
}
