package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * One digit of a {@link PinView}: as soon as a digit is typed, its listener is told to move on
 * from this field's position.
 */
public class PinEditText extends EditText {

	/** Told when a digit has been typed in the field at the given position. */
	public interface OnNextFocusListener {
		void nextFocus(int position);
	}

	private OnNextFocusListener onNextFocusListener;
	private int position;

	public PinEditText(Context context) {
		super(context);
		init();
	}

	public PinEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PinEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0 && onNextFocusListener != null) {
					onNextFocusListener.nextFocus(position);
				}
			}
		});
	}

	public void setOnNextFocusListener(OnNextFocusListener listener) {
		this.onNextFocusListener = listener;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
