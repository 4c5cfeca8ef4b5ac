/*
 * Collects finger strokes into one Path and paints it with a black, round-capped, anti-aliased
 * stroke on each draw. onTouchEvent adds touch points to that path and invalidates the view. On
 * each finger lift it tells the listener that a stroke exists. Strokes accumulate, because no
 * shown code resets the path.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws the strokes of the finger.
 */
public class DrawingView extends View {

	/**
	 * Told when a stroke is finished, so a signature is there.
	 */
	public interface SignatureOnTouchListener {
		/**
		 * Called on every finger lift, so one signature made of several strokes calls it several
		 * times.
		 */
		void enabledBuuton();
	}

	/**
	 * One path holds every stroke so far; each ACTION_DOWN starts a new subpath with moveTo
	 * instead of clearing it.
	 */
	private final Path mPath = new Path();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SignatureOnTouchListener mListener;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// Three density-independent pixels, for example 6 px at density 2.0.
		mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public void setListener(SignatureOnTouchListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPath.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Samples batched since the last move event are added first, in order, so a fast
			// stroke keeps its curve instead of jumping to the latest point.
			for (int i = 0; i < event.getHistorySize(); i++) {
				mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			mPath.lineTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(event.getX(), event.getY());
			if (mListener != null) {
				mListener.enabledBuuton();
			}
			break;
		default:
			// Other actions, such as cancel or extra pointers, are not consumed and skip the
			// redraw below.
			return false;
		}
		// Stops a scrolling parent from taking over the rest of the gesture while the user signs.
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}
}
