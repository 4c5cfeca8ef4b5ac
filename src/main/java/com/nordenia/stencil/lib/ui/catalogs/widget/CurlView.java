package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nordenia.stencil.lib.ui.catalogs.CatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;

/**
 * Page view of a downloaded catalog. Shows the page at the current index, or in two-page
 * mode the pair (2k, 2k+1) that holds it side by side, from the {@link BitmapProviderLandscape}.
 * A horizontal swipe turns the page(s); a tap on a page asks for that page's products and a
 * long press asks for the product search.
 */
public class CurlView extends View {

	/**
	 * Told when the view gets a new size.
	 */
	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	private static final int SHOW_TWO_PAGES = 2;

	private BitmapProviderLandscape mBitmapProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private CatalogFragment.ObtainProductCatalogListener mObtainProductCatalogListener;
	private ProductListSearchFragment.TabProductSearchCatalogListener mObtainProductSearchCatalogListener;

	private int mCurrentIndex;
	private int mViewMode = 1;
	private final RectF mMargins = new RectF();
	private final SparseArray<Bitmap> mPages = new SparseArray<Bitmap>();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mPagePaint = new Paint();

	private final GestureDetector mGestureDetector;
	private final int mTouchSlop;
	private float mDownX;

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPagePaint.setColor(Color.WHITE);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mObtainProductCatalogListener != null && getPageCount() > 0) {
					mObtainProductCatalogListener.loadProductCatalog(getPageAt(e.getX()));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mObtainProductSearchCatalogListener != null) {
					mObtainProductSearchCatalogListener.loadProductSearchCatalog();
				}
			}
		});
	}

	public void setBitmapProvider(BitmapProviderLandscape bitmapProvider) {
		mBitmapProvider = bitmapProvider;
		clearPages();
		setCurrentIndex(mCurrentIndex);
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
		if (observer != null && getWidth() > 0 && getHeight() > 0) {
			observer.onSizeChanged(getWidth(), getHeight());
		}
	}

	public void setObtainProductCatalogListener(CatalogFragment.ObtainProductCatalogListener listener) {
		mObtainProductCatalogListener = listener;
	}

	public void setObtainProductSearchCatalogListener(
			ProductListSearchFragment.TabProductSearchCatalogListener listener) {
		mObtainProductSearchCatalogListener = listener;
	}

	/**
	 * Shows the page at index (0 is the first page).
	 */
	public void setCurrentIndex(int index) {
		int count = getPageCount();
		mCurrentIndex = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
		invalidate();
	}

	/**
	 * 1 shows one page, 2 shows two pages side by side.
	 */
	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		invalidate();
	}

	/**
	 * Margins around the pages, as parts (0 to 1) of the view's width and height.
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		mMargins.set(left, top, right, bottom);
		invalidate();
	}

	/**
	 * Frees the decoded pages while the screen is not shown.
	 */
	public void onPause() {
		clearPages();
	}

	public void onResume() {
		invalidate();
	}

	private int getPageCount() {
		return mBitmapProvider == null ? 0 : mBitmapProvider.getPageCount();
	}

	private int getFirstShownIndex() {
		return mViewMode == SHOW_TWO_PAGES ? mCurrentIndex - mCurrentIndex % 2 : mCurrentIndex;
	}

	private int getPageAt(float x) {
		int first = getFirstShownIndex();
		if (mViewMode == SHOW_TWO_PAGES && x >= getWidth() / 2f && first + 1 < getPageCount()) {
			return first + 1;
		}
		return first;
	}

	private void turnPage(boolean forward) {
		int step = mViewMode == SHOW_TWO_PAGES ? 2 : 1;
		int next = getFirstShownIndex() + (forward ? step : -step);
		if (next >= 0 && next < getPageCount()) {
			setCurrentIndex(next);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clearPages();
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// a move past the touch slop is no tap for the gesture detector
			float dx = event.getX() - mDownX;
			if (Math.abs(dx) > Math.max(mTouchSlop, getWidth() / 10)) {
				turnPage(dx < 0);
			}
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF area = new RectF(mMargins.left * getWidth(), mMargins.top * getHeight(),
				getWidth() - mMargins.right * getWidth(), getHeight() - mMargins.bottom * getHeight());
		int first = getFirstShownIndex();
		if (mViewMode == SHOW_TWO_PAGES) {
			float middle = area.centerX();
			drawPage(canvas, first, new RectF(area.left, area.top, middle, area.bottom), 1f);
			if (first + 1 < count) {
				drawPage(canvas, first + 1, new RectF(middle, area.top, area.right, area.bottom), 0f);
			}
		} else {
			drawPage(canvas, first, area, 0.5f);
		}
	}

	/**
	 * Draws the page fitted in box; align 1 puts it against the box's right side, 0 its left side.
	 */
	private void drawPage(Canvas canvas, int index, RectF box, float align) {
		Bitmap page = getPage(index, Math.round(box.width()), Math.round(box.height()));
		if (page == null) {
			canvas.drawRect(box, mPagePaint);
			return;
		}
		float scale = Math.min(box.width() / page.getWidth(), box.height() / page.getHeight());
		float width = page.getWidth() * scale;
		float height = page.getHeight() * scale;
		float left = box.left + (box.width() - width) * align;
		float top = box.top + (box.height() - height) / 2;
		canvas.drawBitmap(page, null, new RectF(left, top, left + width, top + height), mPaint);
	}

	/**
	 * Keeps only the pages on screen decoded.
	 */
	private Bitmap getPage(int index, int width, int height) {
		int first = getFirstShownIndex();
		for (int i = mPages.size() - 1; i >= 0; i--) {
			int key = mPages.keyAt(i);
			if (key < first || key > first + 1) {
				Bitmap old = mPages.valueAt(i);
				mPages.removeAt(i);
				if (old != null) {
					old.recycle();
				}
			}
		}
		if (mPages.indexOfKey(index) < 0) {
			mPages.put(index, mBitmapProvider.getBitmap(width, height, index));
		}
		return mPages.get(index);
	}

	private void clearPages() {
		for (int i = 0; i < mPages.size(); i++) {
			if (mPages.valueAt(i) != null) {
				mPages.valueAt(i).recycle();
			}
		}
		mPages.clear();
	}
}
