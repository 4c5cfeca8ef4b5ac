/*
 * Draws one circle for each page of the bound ViewPager's adapter, filled for the current page and
 * outlined for the rest, and passes page-change events on to an optional listener. setViewPager
 * registers this view as the pager's listener and reads its current page; onPageSelected then
 * keeps mCurrentPage in step and redraws. Size and layout both come from mRadius: each circle is
 * two radii wide, with two radii between circles.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles under a ViewPager, one per page; the current page's circle is filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private final float mRadius;
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// The radius is 4 dp, so at density 2 it is 8 px.
		mRadius = 4 * density;
		mPaintFill.setColor(Color.GRAY);
		mPaintStroke.setColor(Color.GRAY);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(density);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Without this check, binding the same pager again would remove and re-add the listener
		// and reset the current page for no reason.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	private int getCount() {
		// Zero when there is no pager or no adapter, so measuring and drawing before binding give
		// an empty row.
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// For 3 pages at radius 8, the row is (3*4-2)*8 = 80 px, plus 2 px and the padding. With
		// no pages, Math.max keeps the row at 0 instead of -2 radii.
		int width = getPaddingLeft() + getPaddingRight() + Math.round(Math.max(0, count * 4 - 2) * mRadius) + 2;
		int height = getPaddingTop() + getPaddingBottom() + Math.round(2 * mRadius) + 2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		// circles 2 radii wide with 2 radii between them, centered
		float rowWidth = (count * 4 - 2) * mRadius;
		// left is the first circle's center: the start of the padded area, plus half the spare
		// width, plus one radius.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			// Centers are 4 radii apart, so at radius 8 they sit at left, left+32 and left+64.
			float x = left + i * 4 * mRadius;
			canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
		}
	}
}
