/*
 * Lays out adapter views in a grid of fixed-length lines and scrolls them by a single pixel
 * offset, mScroll. scrollToOffset clamps that offset, works out the range of visible positions,
 * removes cells that left the range into a per-type scrap pool, and creates, measures and places
 * the cells that are now in range. Layout, adapter changes, selection, drags and flings all reach
 * the screen through scrollToOffset. Touch first passes through onInterceptTouchEvent, which takes
 * the gesture once it moves past the touch slop. onTouchEvent then drags, flings through an
 * OverScroller that computeScroll drives each frame, or turns a tap into an item click.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of adapter views. Each line of cells is as long as the row height along the scroll
 * axis and holds as many cells as fit across. It scrolls vertically when it is taller than
 * wide, else horizontally. Only the visible cells exist; the others are recycled.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mRowHeight;
	private boolean mHorizontal;
	/**
	 * Pixel offset along the scroll axis, kept between 0 and getMaxScroll().
	 */
	private int mScroll;

	/**
	 * Visible cells keyed by adapter position; the key order need not match child order.
	 */
	private final SparseArray<View> mActiveViews = new SparseArray<View>();
	/**
	 * Spare views keyed by item view type, reused as convertView.
	 */
	private final SparseArray<List<View>> mScrapViews = new SparseArray<List<View>>();

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	/**
	 * mDownX and mDownY mark where the touch began, for the slop test; mLastPos is the last
	 * scroll-axis coordinate, used for drag deltas.
	 */
	private float mDownX, mDownY, mLastPos;
	private boolean mDragging;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		// Every cell goes to scrap and is rebuilt at the current offset, which is clamped again to
		// the new item count.
		@Override
		public void onChanged() {
			recycleAll();
			// the cells are made now, as the grid's size doesn't depend on them; a layout pass may not come
			scrollToOffset(mScroll);
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(context);
		setWillNotDraw(false);
	}

	/**
	 * Size of a line of cells along the scroll axis, in pixels.
	 */
	public void setRowHeight(int rowHeight) {
		mRowHeight = rowHeight;
		// The cells are rebuilt because their size along the scroll axis changes.
		recycleAll();
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		recycleAll();
		// Scrapped views are dropped because their view types belong to the old adapter.
		mScrapViews.clear();
		mAdapter = adapter;
		mScroll = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		// No selection is tracked.
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToOffset(position / getPerLine() * getLineSize());
	}

	@Override
	public int getPositionForView(View view) {
		// the cell that holds the view: only the visible cells exist, not in the order of their positions
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// Walks up from the given view until it reaches a cell; SparseArray matches values by
			// identity.
			int index = mActiveViews.indexOfValue(v);
			if (index >= 0) {
				return mActiveViews.keyAt(index);
			}
		}
		return INVALID_POSITION;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			// new size: the cells are made again at their new size
			mHorizontal = getWidth() > getHeight();
			recycleAll();
		}
		scrollToOffset(mScroll);
	}

	// ----------------------------------------------------------------- geometry

	private int getCrossSize() {
		return mHorizontal ? getHeight() - getPaddingTop() - getPaddingBottom()
				: getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getViewportSize() {
		return mHorizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int getLineSize() {
		// With no row height set, a line is as long as the cross size, which gives one square cell
		// per line.
		int size = mRowHeight > 0 ? mRowHeight : getCrossSize();
		return Math.max(1, size);
	}

	private int getPerLine() {
		// For example, a cross size of 300 and a row height of 100 give 3 cells per line, never
		// fewer than 1.
		return Math.max(1, getCrossSize() / getLineSize());
	}

	private int getMaxScroll() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int lines = (count + getPerLine() - 1) / getPerLine();
		// For example, 7 items at 3 per line make 3 lines; 3 × 100 minus a viewport of 250 gives
		// 50.
		return Math.max(0, lines * getLineSize() - getViewportSize());
	}

	/**
	 * Moves the content to the given offset along the scroll axis and lays out the visible cells.
	 */
	private void scrollToOffset(int offset) {
		// The offset is clamped even before the view has a size, so later calls start from a valid
		// value.
		mScroll = Math.max(0, Math.min(offset, getMaxScroll()));
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int lineSize = getLineSize();
		int perLine = getPerLine();
		int cellCross = getCrossSize() / perLine;
		// With mScroll 50, line size 100, 3 per line, a viewport of 250 and 7 items: first = 0,
		// and last = min(6, ((50+249)/100+1)×3−1 = 8) = 6.
		int first = mScroll / lineSize * perLine;
		int last = Math.min(count - 1, ((mScroll + getViewportSize() - 1) / lineSize + 1) * perLine - 1);

		// Walks backwards because removeAt shifts the indices after it.
		for (int i = mActiveViews.size() - 1; i >= 0; i--) {
			int position = mActiveViews.keyAt(i);
			if (position < first || position > last) {
				View child = mActiveViews.valueAt(i);
				mActiveViews.removeAt(i);
				removeViewInLayout(child);
				scrap(position, child);
			}
		}

		for (int position = first; position <= last; position++) {
			View child = mActiveViews.get(position);
			int width = mHorizontal ? lineSize : cellCross;
			int height = mHorizontal ? cellCross : lineSize;
			if (child == null) {
				child = obtainView(position);
				LayoutParams params = child.getLayoutParams();
				// Layout params the adapter set are kept, but the cell is always measured at
				// exactly the cell size.
				if (params == null) {
					params = new LayoutParams(width, height);
				}
				// Adding inside layout without requesting another layout avoids a layout loop
				// while scrolling.
				addViewInLayout(child, -1, params, true);
				mActiveViews.put(position, child);
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			// For example, position 4 with 3 per line, line size 100 and mScroll 50 gives along =
			// 100−50 = 50 and across = 1×100 = 100; leftover cross pixels from the integer
			// division stay empty at the far edge.
			int along = (position / perLine) * lineSize - mScroll;
			int across = (position % perLine) * cellCross;
			int left = getPaddingLeft() + (mHorizontal ? along : across);
			int top = getPaddingTop() + (mHorizontal ? across : along);
			child.layout(left, top, left + width, top + height);
		}
		invalidate();
	}

	private View obtainView(int position) {
		List<View> scrap = mScrapViews.get(mAdapter.getItemViewType(position));
		View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
		return mAdapter.getView(position, convertView, this);
	}

	private void scrap(int position, View child) {
		int type = mAdapter.getItemViewType(position);
		// Negative types, such as the adapter's ignore type, are not pooled and are simply
		// dropped.
		if (type < 0) {
			return;
		}
		List<View> scrap = mScrapViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mScrapViews.put(type, scrap);
		}
		scrap.add(child);
	}

	private void recycleAll() {
		for (int i = 0; i < mActiveViews.size(); i++) {
			// Positions at or beyond the current count are not scrapped, so getItemViewType is
			// never asked about items that are gone.
			if (mAdapter != null && mActiveViews.keyAt(i) < mAdapter.getCount()) {
				scrap(mActiveViews.keyAt(i), mActiveViews.valueAt(i));
			}
		}
		mActiveViews.clear();
		removeAllViewsInLayout();
	}

	// ----------------------------------------------------------------- touch

	private float axis(MotionEvent event) {
		return mHorizontal ? event.getX() : event.getY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mLastPos = axis(event);
			// A touch that stops a running fling counts as a drag from the start, so it is never
			// taken for a tap.
			mDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(axis(event) - (mHorizontal ? mDownX : mDownY)) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Once this returns true, later events go to onTouchEvent and the child gets a cancel.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mLastPos = axis(event);
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(axis(event) - (mHorizontal ? mDownX : mDownY)) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// Content follows the finger: a move from 500 to 480 is a delta of −20 and raises
				// the offset by 20.
				scrollToOffset(mScroll - Math.round(axis(event) - mLastPos));
				mLastPos = axis(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// Velocity is in pixels per second, capped at the system maximum. The fling runs
				// on the scroller's x value whatever the axis, and it is negated because the
				// offset grows opposite to the finger.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = Math.round(mHorizontal ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity());
				if (Math.abs(velocity) > mMinFlingVelocity) {
					mScroller.fling(mScroll, 0, -velocity, 0, 0, getMaxScroll(), 0, 0);
					postInvalidate();
				}
			} else {
				// A gesture that never passed the slop becomes a click on the active cell that
				// contains the point.
				clickAt(event.getX(), event.getY());
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void clickAt(float x, float y) {
		for (int i = 0; i < mActiveViews.size(); i++) {
			View child = mActiveViews.valueAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mActiveViews.keyAt(i);
				performItemClick(child, position, mAdapter.getItemId(position));
				return;
			}
		}
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame applies the scroller's current value and asks for another
		// frame.
		if (mScroller.computeScrollOffset()) {
			scrollToOffset(mScroller.getCurrX());
			postInvalidate();
		}
	}
}
