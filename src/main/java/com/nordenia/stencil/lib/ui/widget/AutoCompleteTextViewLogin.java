/*
 * A login user-name field that offers saved local users as a dropdown, clears its text from a
 * trailing icon, and hands focus to a linked PinView. On a touch-down, the field either clears its
 * text, opens the dropdown and hides the keyboard through setKeyBoard, or shows the keyboard
 * again, depending on showKeyboard. setKeyBoard saves the input type and swaps in TYPE_NULL, and
 * the next touch puts the saved type back. Picking a user or leaving the field clears the PIN and
 * moves focus to the PinView.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

public class AutoCompleteTextViewLogin extends AutoCompleteTextView implements AdapterView.OnItemClickListener{


	/****
	 *  Width of the clear drawable, used to detect touches on it.
	 */
	private int width = 0;

	/**
	 * True after a touch has opened the dropdown and hidden the keyboard. The next ordinary touch
	 * resets it, so alternate touches switch between list and keyboard.
	 */
	private boolean showKeyboard = false;
	private boolean focus = true;
	private final Drawable xDrawable;
	/**
	 * Input type saved by setKeyBoard before it switches to TYPE_NULL. A value of 0 means none has
	 * been saved yet, so nothing is restored.
	 */
	private int originalInputType;
	private PinView pinView;

	/**
	 * The clear icon is shown only while the field is enabled, which matches the constructor.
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

	public void setPinView(PinView pinView){
		this.pinView = pinView;
	}

	/**
	 * Picking a user moves straight to PIN entry with an empty PIN.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if(pinView != null) {
			pinView.clearPin();
			pinView.requestFocus();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if(pinView != null) {
			// Losing focus sends the keyboard and the focus on to the PinView. Gaining focus wipes
			// any PIN typed for the previous user.
			if (!focused) {
				Utils.showKeyboard(this);
				pinView.requestFocus();
				showKeyboard = false;
			} else {
				pinView.clearPin();
			}
		}
	}

	public AutoCompleteTextViewLogin(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);
		requestFocus();

		// The view is its own item listener, so a pick always reaches onItemClick.
		this.setOnItemClickListener(this);
		this.setDropDownVerticalOffset(1);
		this.setDropDownBackgroundResource(R.drawable.pinview_edit_text_focused);
		xDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
		if(xDrawable != null) {
			width = xDrawable.getIntrinsicWidth();
			// Bounds must be set by hand because setCompoundDrawables draws with the drawable's
			// existing bounds. The icon width is also kept in the width field for hit-testing in
			// onTouchEvent.
			xDrawable.setBounds(0, 0, width, xDrawable.getIntrinsicHeight());
			setCompoundDrawables(null, null, isEnabled()?xDrawable:null, null);
		}
	}

	private ArrayAdapter<String> adapterUserName;
	/**
	 * Loads the locally stored users into adapterUserName, which is what hasItems checks. If
	 * localUsers throws LeapException, no adapter is set and touches fall through to the keyboard
	 * branch.
	 */
	public void setAuthModule(AuthenticatorService authModule){
		try {
			List<String> userList = authModule.localUsers();
			adapterUserName  = new ArrayAdapter<String>(getContext(), R.layout.stencil_simple_dropdown_item, userList);
			// With exactly one user the dropdown gets a fixed height of three padding units on
			// tablets and two on phones. With any other count it keeps the default height.
			if(userList.size() == 1){
				if(isTablet()){
					setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 3);
				}else{
					setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 2);
				}
			}
			this.setAdapter(adapterUserName);
		} catch (LeapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not set adapterUserName, so hasItems and the touch toggle still depend only on
	 * setAuthModule. A single-item adapter gets five padding units on tablets and three on phones.
	 */
	public <T extends ListAdapter & Filterable> void setAdapterCustom(T adapter){
		if(adapter.getCount() == 1){
			if(isTablet()){
				setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 5);
			}else{
				setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 3);
			}
		}
		this.setInputType(InputType.TYPE_CLASS_TEXT);
		this.setAdapter(adapter);

	}

	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(event.getAction()==MotionEvent.ACTION_DOWN){
			// This is the left edge of the clear icon. For example, with a 400 px view, a 48 px
			// icon and 16 px right padding, pad is 336, so a touch at x=350 clears the text and
			// consumes the event.
			int pad = getWidth() - (width + this.getPaddingRight());

			if (event.getX() > pad )
			{
				setText("");
				return true;
			}else{
				// The dropdown opens only if users were loaded, the field already has focus, and
				// the keyboard was not hidden by the previous touch.
				if(hasItems() && hasFocus()&& !showKeyboard){
					showDropDown();
					setKeyBoard();
				}else{
					showKeyboard = false;
					if(focus){
						requestFocus();
					}
					Utils.showKeyboard(this);
					// Restores the type saved by setKeyBoard so the keyboard can type again.
					if(originalInputType!= 0){
						this.setInputType(originalInputType);
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}

	public void setFocus(boolean focus){
		this.focus=focus;
	}

	/**
	 * The context must be an Activity for the cast below. The window's soft-input mode is set to
	 * stay hidden and not to resize while the list is showing.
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
	 * True for LARGE and XLARGE size classes, since the masked size values increase with screen
	 * size.
	 */
	public boolean isTablet(){
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private boolean hasItems(){

		return adapterUserName != null && adapterUserName.getCount()> 0;
	}


}
