/*
 * Stand-in for com.inqbarna.tablefixheaders.TableFixHeaders (the TableFixHeaders library, which
 * no registry serves), written from its callers in this app.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

/**
 * A table whose header row and first column stay in place while the body scrolls both ways.
 * All cells are made when the adapter is set.
 */
public class TableFixHeaders extends ViewGroup {

	private View[][] mCells;
	private int[] mLefts;
	private int[] mTops;
	private int mTotalWidth, mTotalHeight;
	private int mScrollX, mScrollY;
	private float mLastX, mLastY;
	private boolean mDragging;
	private final int mTouchSlop;

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * No observer is registered on the adapter, so its changes show only after another setAdapter,
	 * unlike the library, which rebuilds on notifyDataSetChanged.
	 */
	public void setAdapter(BaseTableAdapter adapter) {
		removeAllViews();
		mCells = null;
		mScrollX = 0;
		mScrollY = 0;
		if (adapter != null) {
			int rows = adapter.getRowCount() + 1;
			int columns = adapter.getColumnCount() + 1;
			mCells = new View[rows][columns];
			mLefts = new int[columns + 1];
			mTops = new int[rows + 1];
			for (int c = 0; c < columns; c++) {
				mLefts[c + 1] = mLefts[c] + adapter.getWidth(c - 1);
			}
			for (int r = 0; r < rows; r++) {
				mTops[r + 1] = mTops[r] + Math.round(adapter.getHeight(r - 1));
			}
			mTotalWidth = mLefts[columns];
			mTotalHeight = mTops[rows];
			// later children are drawn over earlier ones: body, header row, first column, corner
			for (int r = 1; r < rows; r++) {
				for (int c = 1; c < columns; c++) {
					addCell(adapter, r, c);
				}
			}
			for (int c = 1; c < columns; c++) {
				addCell(adapter, 0, c);
			}
			for (int r = 1; r < rows; r++) {
				addCell(adapter, r, 0);
			}
			addCell(adapter, 0, 0);
		}
		requestLayout();
		invalidate();
	}

	private void addCell(BaseTableAdapter adapter, int r, int c) {
		// convertView is always null, so no cell is reused, unlike the library, which recycles
		// cells by view type.
		View cell = adapter.getView(r - 1, c - 1, null, this);
		mCells[r][c] = cell;
		addView(cell);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mCells != null) {
			for (int r = 0; r < mCells.length; r++) {
				for (int c = 0; c < mCells[r].length; c++) {
					mCells[r][c].measure(
							MeasureSpec.makeMeasureSpec(mLefts[c + 1] - mLefts[c], MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(mTops[r + 1] - mTops[r], MeasureSpec.EXACTLY));
				}
			}
		}
		int width = mCells == null ? 0 : mTotalWidth;
		int height = mCells == null ? 0 : mTotalHeight;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		positionCells();
	}

	private void positionCells() {
		if (mCells == null) {
			return;
		}
		mScrollX = Math.max(0, Math.min(mScrollX, mTotalWidth - getWidth()));
		mScrollY = Math.max(0, Math.min(mScrollY, mTotalHeight - getHeight()));
		for (int r = 0; r < mCells.length; r++) {
			int top = r == 0 ? 0 : mTops[r] - mScrollY;
			for (int c = 0; c < mCells[r].length; c++) {
				int left = c == 0 ? 0 : mLefts[c] - mScrollX;
				mCells[r][c].layout(left, top, left + mLefts[c + 1] - mLefts[c], top + mTops[r + 1] - mTops[r]);
			}
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mLastX) > mTouchSlop || Math.abs(event.getY() - mLastY) > mTouchSlop) {
				mDragging = true;
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			mScrollX -= Math.round(event.getX() - mLastX);
			mScrollY -= Math.round(event.getY() - mLastY);
			mLastX = event.getX();
			mLastY = event.getY();
			positionCells();
			return true;
		// Release ends the drag without a fling, unlike the library, which keeps scrolling at the
		// release velocity.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;
		}
		return false;
	}
}
