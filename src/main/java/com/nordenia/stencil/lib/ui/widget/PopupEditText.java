/*
 * An EditText that can validate its own content, flag errors with an alternate background, clear
 * its text when the right-hand icon is tapped, and report whether the last key was a delete. Every
 * focus change is routed through one listener registered with the base class, which forwards it to
 * a list. That list holds the validator's listener and at most one caller listener, so both can
 * coexist. A validator can be set directly or built by reflection from layout attributes during
 * construction. Calling setError with a message swaps in the error background, and the next text
 * change restores the original one.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class PopupEditText extends EditText {

	private Drawable xDrawable;
	private List<OnFocusChangeListener> onFocusChangeListeners;
	private OnFocusChangeListener validatorOnFocusChangeListener;
	private OnFocusChangeListener userOnFocusChangeListener;

	private PopupEditValidator validator;
	private Drawable background;
	private boolean wantTextChanged;
	private int errorBackgroundResId;
	private String dependencies;
	private int width = 0;
	private boolean isDelete;

	public PopupEditText(Context context) {
		super(context);
		// The list must exist before initView, because initView registers the focus forwarder and
		// may call setValidator, which adds to this list.
		this.onFocusChangeListeners = new ArrayList<OnFocusChangeListener>(3);
		initView(null);
	}

	public PopupEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.onFocusChangeListeners = new ArrayList<OnFocusChangeListener>(3);
		initView(attrs);
	}

	public PopupEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.onFocusChangeListeners = new ArrayList<OnFocusChangeListener>(3);
		initView(attrs);
	}

	private void initView(AttributeSet attrs) {
		// The starting background is kept so the first text change after an error can put it back.
		background = getBackground();
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// The flag is set only by setError with a non-null message, so the original
				// background is restored exactly once per error.
				if (wantTextChanged) {
					wantTextChanged = false;

					final int l = getPaddingLeft();
					final int t = getPaddingTop();
					final int r = getPaddingRight();
					final int b = getPaddingBottom();

					// Padding is saved and reapplied because setting a background drawable can
					// replace the view's padding with the drawable's own padding.
					setBackgroundDrawable(background);
					setPadding(l, t, r, b);
				}

				// An error is cleared as soon as the field holds any text; setError(null) leaves
				// the flag and background alone.
				if (s != null && s.length() > 0 && getError() != null) {
					setError(null);
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		// The base class is called directly because the overridden setOnFocusChangeListener only
		// adds to the forwarding list.
		super.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				notifyOnFocusChanged(v, hasFocus);
			}
		});

		// Only attributes present in the layout are visited. Resource ids stay -1 when absent, and
		// a missing invalid-message id selects the two-argument validator constructor.
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PopupEditText);
		final int indexTotal = a.getIndexCount();
		String className = null;
		int emptyResId = -1;
		int invalidResId = -1;
		for (int i = 0; i < indexTotal; ++i) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.PopupEditText_backgroundError) {
				final int rId = a.getResourceId(attr, 0);
				this.setBackgroundError(rId);
			} else if (attr == R.styleable.PopupEditText_PopupEditValidatorClass) {
				className = a.getString(attr);
			} else if (attr == R.styleable.PopupEditText_PopupEditValidatorEmpty) {
				emptyResId = a.getResourceId(attr, -1);
			} else if (attr == R.styleable.PopupEditText_PopupEditValidatorInvalid) {
				invalidResId = a.getResourceId(attr, -1);
			}
		}

		if (className != null) {
			// Any reflection failure is printed and ignored, leaving the view without a validator.
			try {
				setValidatorFromReflection(className, emptyResId, invalidResId);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		a.recycle();
		// Bounds are set to the intrinsic size because setCompoundDrawables draws with the
		// drawable's existing bounds. The width is kept as the tap target size used in
		// onTouchEvent.
		xDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
		width = xDrawable.getIntrinsicWidth();
		xDrawable.setBounds(0, 0, width, xDrawable.getIntrinsicHeight());
		setCompoundDrawables(null, null, hasClearButton() ? xDrawable : null, null);

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setValidatorFromReflection(String className, int emptyId, int invalidId) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		Class c = Class.forName(className);
		// The validator class must have a public constructor taking (Resources, int), or
		// (Resources, int, int) when invalidId >= 0. emptyId is passed even when it is -1.
		Class[] param = new Class[invalidId >= 0 ? 3 : 2];
		param[0] = Resources.class;
		param[1] = int.class;
		if (invalidId >= 0) {
			param[2] = int.class;
		}
		Constructor constructor = c.getConstructor(param);
		Object[] args = new Object[invalidId >= 0 ? 3 : 2];
		args[0] = getResources();
		args[1] = emptyId;
		if (args.length > 2) {
			args[2] = invalidId;
		}
		Object validatorInstance = constructor.newInstance(args);

		setValidator((PopupEditValidator) validatorInstance);
	}

	/**
	 * Listeners are called in the order they were added; access to the list is synchronized on
	 * this view.
	 */
	protected synchronized void notifyOnFocusChanged(View v, boolean hasFocus) {
		for (OnFocusChangeListener l : onFocusChangeListeners) {
			l.onFocusChange(v, hasFocus);
		}
	}

	protected synchronized void addListener(OnFocusChangeListener l) {
		onFocusChangeListeners.add(l);
	}

	protected synchronized void removeListener(OnFocusChangeListener l) {
		onFocusChangeListeners.remove(l);
	}

	public void setBackgroundError(int resId) {
		this.errorBackgroundResId = resId;
	}

	/**
	 * Returns true without checking when there is no validator or the view is hidden or disabled,
	 * so skipped fields never block a form.
	 */
	public boolean validate() {
		return (validator != null && isShown() && isEnabled()) ? validator.validate(this, getText().toString()) : true;
	}

	@Override
	public void setError(CharSequence error) {
		super.setError(error);
		if (error != null) {
			wantTextChanged = true;
			final int l = getPaddingLeft();
			final int t = getPaddingTop();
			final int r = getPaddingRight();
			final int b = getPaddingBottom();

			// Without a backgroundError attribute the id is 0, and setBackgroundResource(0)
			// removes the background.
			setBackgroundResource(errorBackgroundResId);
			setPadding(l, t, r, b);
		}
	}

	public void setValidator(PopupEditValidator newValidator) {

		// The single internal listener instance is reused, so passing null removes the same object
		// that was added earlier.
		if (newValidator == null) {
			removeListener(validatorOnFocusChangeListener);
		} else {
			if (validatorOnFocusChangeListener == null) {
				validatorOnFocusChangeListener = new ValidatorInternalListener();
			}
			addListener(validatorOnFocusChangeListener);
		}
		validator = newValidator;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Whether the clear icon shows follows hasClearButton, which by default tracks the enabled
		// state.
		setCompoundDrawables(null, null, hasClearButton() ? xDrawable : null, null);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		// Any earlier caller listener is dropped first, so at most one caller listener is in the
		// list; passing null only removes it.
		if (userOnFocusChangeListener != null) {
			removeListener(userOnFocusChangeListener);
		}
		if (listener != null) {
			userOnFocusChangeListener = listener;
			addListener(userOnFocusChangeListener);
		}
	}

	public void setPoputEditEnabled(boolean enabled) {
		setEnabled(enabled);
		if (!enabled) {
			// The icon is removed explicitly, even when an overriding hasClearButton would still
			// return true while disabled.
			setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * True only when the most recent key event sent through the input connection was a delete
	 * ACTION_DOWN.
	 */
	public boolean isDelete() {
		return isDelete;
	}

	public interface PopupEditValidator {
		public boolean validate(PopupEditText editText, String theString);
	}

	private class ValidatorInternalListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (PopupEditText.this.equals(v) && !hasFocus) {
				validate();
			}
		}
	}

	private class ZanyInputConnection extends InputConnectionWrapper {
		public ZanyInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			// Every event overwrites the flag, so the matching delete ACTION_UP sets it back to
			// false.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				isDelete = true;
			} else {
				isDelete = false;
			}
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// a single-character deletion is sent as a backspace key press
			if (beforeLength == 1 && afterLength == 0) {
				// The up event is sent only if the down event returned true.
				return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new ZanyInputConnection(super.onCreateInputConnection(outAttrs), true);
	}

	public void setNextFocus(final PopupEditText next) {
		setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					// Returning false leaves the action unconsumed, so the default editor-action
					// handling still runs after focus moves.
					next.requestFocus();
				}
				return false;
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
			// Example: a view 400 px wide, a 48 px icon and 16 px right padding give BORDER 336,
			// so a press at x > 336 clears the text and consumes the event.
			int BORDER = this.getWidth() - (width + this.getPaddingRight());
			if (event.getX() > BORDER) {
				setText("");
				return true;
			}
			requestFocus();
			// A NullPointerException from showing the keyboard is printed and swallowed, and the
			// event still reaches the base class.
			try {
				Utils.showKeyboard(this);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
		return super.onTouchEvent(event);
	}

	protected boolean hasClearButton() {
		return isEnabled();
	}
	
	public String getDependencies() {
		return dependencies;
	}

	public void setDependencies(String dependencies) {
		this.dependencies = dependencies;
	}
}
