/*
 * A compound search bar that switches between a collapsed state showing only a search icon and an
 * expanded state showing a text field with a close icon. Tapping the icon expands and focuses the
 * field and shows the keyboard; the close icon first clears any text and only collapses on a tap
 * when the field is already empty. A registered listener hears every text change and every switch
 * between the two states.
 */
package com.nordenia.partyplanning;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.Utils;

public class SearchView extends LinearLayout implements View.OnClickListener,
		TextWatcher {
	private OnTextSearchChangedListener onTextSearchChangedListener;
	private ImageView mSearchIcon;
	private ImageView mSearchHintIcon;
	private RelativeLayout mSearchTextContent;
	private EditText mTxtSearchData;

	public static interface OnTextSearchChangedListener {
		void onTextSearchChanged(String txtSearch);

		void onCollapsedChanged(boolean isCollapsed);
	}

	public void setOnTextSearchChangedListener(
			OnTextSearchChangedListener onTextSearchChangedListener) {
		this.onTextSearchChangedListener = onTextSearchChangedListener;
	}

	public SearchView(Context context) {
		super(context);
		initView();
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Every constructor ends here, inflating the layout into this view and attaching click and
	 * text listeners to its children.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.custom_search_view,
				this, true);

		mSearchIcon = (ImageView) findViewById(R.id.btn_search_icon);
		mSearchIcon.setOnClickListener(this);

		mSearchHintIcon = (ImageView) findViewById(R.id.img_search_hint_icon);
		ImageView mCloseIcon = (ImageView) findViewById(R.id.btn_close_search);
		mCloseIcon.setOnClickListener(this);

		mTxtSearchData = (EditText) findViewById(R.id.txt_search_data);
		mTxtSearchData.addTextChangedListener(this);

		mSearchTextContent = (RelativeLayout) findViewById(R.id.content_search_text);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_search_icon) {
			updateViewsVisibility(false);
			mTxtSearchData.requestFocus();
			Utils.showKeyboard(this.mTxtSearchData);
		} else if (id == R.id.btn_close_search) {
			if (!hasText()) {
				updateViewsVisibility(true);
			} else {
				// Clearing the text fires onTextChanged, so the listener receives "" while the bar
				// stays expanded until a later tap.
				mTxtSearchData.setText("");
			}
		} else {
			// Any other view using this click listener collapses the bar.
			updateViewsVisibility(true);
		}
	}

	/**
	 * true shows the icon and hides the text area (collapsed), false does the reverse, and the
	 * listener gets the same flag; collapsing leaves any typed text in place.
	 */
	public void updateViewsVisibility(boolean isDefaultSearchView) {
		mSearchIcon.setVisibility(isDefaultSearchView ? View.VISIBLE
				: View.GONE);
		mSearchTextContent.setVisibility(!isDefaultSearchView ? View.VISIBLE
				: View.GONE);

		if (onTextSearchChangedListener != null) {
			onTextSearchChangedListener
					.onCollapsedChanged(isDefaultSearchView);
		}

	}

	private boolean hasText() {
		return this.mTxtSearchData.getText().length() > 0;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires on every edit, whether typed or from setText, with the field's whole current text.
		if (onTextSearchChangedListener != null) {
			onTextSearchChangedListener.onTextSearchChanged(s.toString());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
