/*
 * An auto-complete field with a trailing clear icon that switches between its dropdown and the
 * soft keyboard on each touch-down, and resizes the dropdown to fit. When the keyboard is shown,
 * the dropdown is limited to 55dp on tablets or 220dp on phones. A Back press while the popup is
 * open first hides only the keyboard and widens the dropdown to WRAP_CONTENT. setKeyBoard and the
 * touch handler share showKeyboard and originalInputType in the same way as the login field.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.Utils;

public class AutoCompleteTextViewRewards extends AutoCompleteTextView{

	/****
	 *  Width of the clear drawable, used to detect touches on it.
	 */
	private int width = 0;

	/**
	 * Set by setKeyBoard and cleared on the next ordinary touch. It decides which branch of
	 * onTouchEvent runs.
	 */
	private boolean showKeyboard = false;
	private boolean focus = true;
	private final Drawable xDrawable;
	/**
	 * Input type saved before TYPE_NULL is applied. A value of 0 means nothing is saved, and
	 * nothing is restored.
	 */
	private int originalInputType;

	/**
	 * The clear icon appears only while the field is enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setCompoundDrawables(
				null,
				null,
				enabled ? xDrawable : null,
						null);
	}	

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	public AutoCompleteTextViewRewards(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);
		requestFocus();

		this.setDropDownVerticalOffset(1);
		this.setDropDownBackgroundResource(R.drawable.pinview_edit_text_focused);
		xDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
		if(xDrawable != null) {
			width = xDrawable.getIntrinsicWidth();
			xDrawable.setBounds(0, 0, width, xDrawable.getIntrinsicHeight());
			// setCompoundDrawables uses the bounds set just above, and width is kept for the icon
			// hit test.
			setCompoundDrawables(null, null, isEnabled()?xDrawable:null, null);
		}
	}

	private ArrayAdapter<String> adapterUserName;

	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only an enabled touch-down is handled here. Every other event, including ACTION_MOVE and
		// ACTION_UP, and any event while the field is disabled, hides the keyboard before reaching
		// super.
		if(isEnabled() && event.getAction()==MotionEvent.ACTION_DOWN){
			// pad marks the icon's left edge, view width minus icon width and right padding. For
			// example, 400 - (48 + 16) = 336, so touches with x greater than 336 clear the text.
			int pad = getWidth() - (width + this.getPaddingRight());

			if (event.getX() > pad )
			{
				setText("");
				return true;
			}else{
				if(hasItems() && hasFocus()&& !showKeyboard){
					showDropDown();
					setKeyBoard();
				}else{
					showKeyboard = false;
					if(focus){
						requestFocus();
					}
					Utils.showKeyboard(this);
					// The dropdown is kept short while the keyboard takes screen space.
					// onKeyPreIme puts it back to WRAP_CONTENT once the keyboard is hidden.
					if(isTablet()){
						setDropDownHeight((int) Utils.convertDpToPixel(55));
					}else{
						setDropDownHeight((int) Utils.convertDpToPixel(220));
					}

					if(originalInputType!= 0){
						this.setInputType(originalInputType);
					}
				}
			}
		}else{
			Utils.hideKeyboard(this);
		}

		return super.onTouchEvent(event);
	}

	public void setFocus(boolean focus){
		this.focus=focus;
	}

	/**
	 * Hides the keyboard and blocks it through TYPE_NULL, and it needs an Activity context for the
	 * window soft-input mode.
	 */
	public void setKeyBoard(){
		showKeyboard = true;
		int type = this.getInputType();
		if(type != 0){
			originalInputType = type;
		}
		this.setInputType(InputType.TYPE_NULL);
		
		// Hide soft keyboard
		Utils.hideKeyboard(this);

		((Activity)getContext()).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


	}

	/**
	 * True for LARGE or bigger screen-size classes.
	 */
	public boolean isTablet(){
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private boolean hasItems(){

		return adapterUserName != null && adapterUserName.getCount()> 0;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Runs before the IME handles Back. If the popup is open and hideSoftInputFromWindow
		// reports the keyboard was hidden, the event is consumed so the popup stays and grows to
		// full height. Otherwise super handles Back as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
			InputMethodManager inputManager = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
			if (inputManager.hideSoftInputFromWindow(findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
				setDropDownHeight(WindowManager.LayoutParams.WRAP_CONTENT);
				return true;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
