/*
 * Builds in code a vertical layout with a close button aligned right above a ListView that takes
 * the rest of the height; callers supply the rows through setAdapter. Tapping the close button
 * plays slide_out_down, and the view makes itself GONE only when that animation ends.
 * setVisibility(int, int) lets a caller show the list while hiding its button.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordenia.stencil.lib.R;

/**
 * The list of the products that are not featured, shown over the featured cards; its close button slides
 * it away.
 */
public class MoreProductsView extends LinearLayout implements View.OnClickListener {

	private ImageButton closeBtn;
	private ListView productsList;
	/**
	 * Loaded once in initView and stays null in the layout editor, where onClick would have
	 * nothing to play.
	 */
	private Animation slideOut;

	public MoreProductsView(Context context) {
		super(context);
		initView(context);
	}

	public MoreProductsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MoreProductsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Every constructor ends here, so the children exist whatever way the view is inflated or
	 * built.
	 */
	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		closeBtn = new ImageButton(context);
		closeBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeBtn.setOnClickListener(this);
		LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.gravity = Gravity.RIGHT;
		addView(closeBtn, closeParams);

		productsList = new ListView(context);
		// Height 0 with weight 1 makes the list fill all the space left below the button.
		addView(productsList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		if (!isInEditMode()) {
			slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
			slideOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// A view animation only moves the drawing, so without this the list would pop
					// back once the slide ends.
					setVisibility(View.GONE);
				}
			});
		}
	}

	public void setAdapter(ListAdapter adapter) {
		productsList.setAdapter(adapter);
	}

	/**
	 * Shows or hides the list and, apart, its close button (hidden where the list is the only content)
	 */
	public void setVisibility(int visibility, int closeButtonVisibility) {
		setVisibility(visibility);
		closeBtn.setVisibility(closeButtonVisibility);
	}

	@Override
	public void onClick(View v) {
		// The view listens only to its own button, but the check keeps other clicks from starting
		// the slide.
		if (v == closeBtn) {
			startAnimation(slideOut);
		}
	}
}
