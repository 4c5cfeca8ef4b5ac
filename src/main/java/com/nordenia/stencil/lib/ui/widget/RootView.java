package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordenia.stencil.lib.R;

public class RootView extends FrameLayout {

	private static final int DELAY = 1000;
	private static final int BORDER = 50;
	//mengatur kecepatan gerak dari sliding
	private static final int ANIMATION_DELAY = 16; // 60frames per sec
	private FrameLayout front;
	private FrameLayout back;
	private int state = STATE_CLOSE;
	/**
	 * state goes CLOSE, ANIMATING_OPEN, OPEN, ANIMATING_CLOSE and back to CLOSE. Only CLOSE
	 * accepts open() and setApertureSize, and only OPEN accepts close().
	 */
	private static final int STATE_OPEN = 1;
	private static final int STATE_CLOSE = 2;
	private static final int STATE_ANIMATING_OPEN = 3;
	private static final int STATE_ANIMATING_CLOSE = 4;
	private int apertureSize;
	// secara otomatis harus dirubah jika front diubah
	private int horizontalOffset;
	private final Handler mHandler = new Handler();
	private Drawable shadowDrawable;
	private Interpolator interpolator = new Interpolator();

	private static class Interpolator {
		private double duration;
		private int distance;
		private long tstart;
		private int lastX;
		private boolean end;

		public void startInterpolator(int distance, int duration) {
			this.distance = distance;
			this.duration = duration;
			tstart = System.currentTimeMillis();
			lastX = 0;
			end = false;
		}

		/**
		 * Returns only the movement since the previous call, so callers add it to the current
		 * offset. Once the end is reached, the deltas sum to distance.
		 */
		public int getOffset() {
			long tcur = System.currentTimeMillis();
			double t = (tcur - tstart) / duration;
			int delta;
			if (t < 1) {
				int xcur = (int) (distance * evaluate(t));
				// The ratio stays positive for the negative distance used by close(), so one pair
				// of thresholds snaps both directions to the end.
				if (xcur / (double) distance > 0.99
						|| xcur / (double) distance < 0.01) {
					delta = setEnd();
				} else {
					delta = xcur - lastX;
					lastX = xcur;
				}
			} else {
				delta = setEnd();
			}

			return delta;
		}

		/**
		 * Returns whatever is left of distance, so rounding in earlier steps never leaves front
		 * short of its target.
		 */
		private int setEnd() {
			int delta = distance - lastX;
			lastX = distance;
			end = true;
			return delta;
		}

		public boolean isEnd() {
			return end;
		}

		/**
		 * Ease-out curve that gives 0 at t=0 and 1 at t=1, moving fast at first. At t=0.5 it gives
		 * 1-0.03125=0.96875, so a 300 px slide is already at 290.
		 */
		static double evaluate(double t) {
			return (Math.pow(t - 1, 5) + 1);
		}
	}

	public RootView(Context context) {
		super(context);
		initview();
	}

	public RootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initview();
	}

	public RootView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initview();
	}

	private void initview() {
		inflate(getContext(), R.layout.stencil__view_root, this);
		front = (FrameLayout) findViewById(R.id.stencil__viewroot_front);
		back = (FrameLayout) findViewById(R.id.stencil__viewroot_back);
		back.setVisibility(GONE);

		// initialize drawable for border
		shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0x00000000, 0xff000000 });

		// set default
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// set the x coord.offset for the view
		if (horizontalOffset > 0) {
			// super.onLayout puts front back at its laid-out position, so the open offset is
			// reapplied here or a relayout would snap it shut.
			front.offsetLeftAndRight(horizontalOffset);
		}

		if (changed) {
			// ataren pinggir dari view untuk shadow
			shadowDrawable.setBounds(0, 0, BORDER, getHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Drawn after the children so it lies over them. It is BORDER px wide, fades from
		// transparent to black, and ends at front's left edge.
		if (state != STATE_CLOSE) {
			// save the graphics state
			canvas.save();
			// set translations for the graphics context
			canvas.translate(horizontalOffset - BORDER, 0);
			// draw the drawable
			shadowDrawable.draw(canvas);
			// restore a previously save graphics state
			canvas.restore();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While open, a press right of the aperture lands on front. It starts closing, and
		// returning true keeps the press from front's children.
		if (state == STATE_OPEN && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() > apertureSize) {
			close();			
		} else {
			return super.onInterceptTouchEvent(ev);
		}

		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// if the new aperture size is greater than then new width, set it to
		// the new width so that the application view is "hidden" off-screen
		if (apertureSize > w) {
			setApertureSize(w);
		}
	}

	public void setApertureSize(int px) {

		// if a menu is already displayed, it should not be allowed to set the
		// aperture size, so guard against it.
		if (state != STATE_CLOSE) {
			throw new IllegalStateException(
					"Only can set aperture size when the menu is closed");
		}

		// if the new aperture size is greater than the new width, set
		// it to the new width, so that it is hidden off-screen
		int width = getWidth();
		// Width is 0 before the first layout, so the value is kept unclamped and onSizeChanged
		// clamps it later.
		if (px > width && width != 0) {
			px = width;
		}

		apertureSize = px;

		// resize the back view to reflect the apertureSize
		ViewGroup.LayoutParams params = back.getLayoutParams();
		params.width = apertureSize;
		back.setLayoutParams(params);
	}

	public int getApertureSize() {
		return apertureSize;
	}

	public void open() {

		if (state == STATE_CLOSE) {
			interpolator.startInterpolator(apertureSize, DELAY);
			state = STATE_ANIMATING_OPEN;
			back.setVisibility(VISIBLE);

			// Steps every 16 ms until the interpolator ends. The tick after the last step sets
			// STATE_OPEN.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (!interpolator.isEnd()) {
						int delta = interpolator.getOffset();
						front.offsetLeftAndRight(delta);
						horizontalOffset += delta;
						invalidate();
						mHandler.postDelayed(this, ANIMATION_DELAY);

					} else {
						state = STATE_OPEN;
					}

				}
			}, ANIMATION_DELAY);
		}
	}
	
	public void close() {
		if (state == STATE_OPEN) {
			state = STATE_ANIMATING_CLOSE;
			interpolator.startInterpolator(-apertureSize, DELAY);
			
			mHandler.postDelayed(new Runnable() {
				public void run() {
					invalidate();
					if(!interpolator.isEnd()) {
						int delta = interpolator.getOffset();
						front.offsetLeftAndRight(delta);
						horizontalOffset +=  delta;	
						mHandler.postDelayed(this, ANIMATION_DELAY);
					} else {
						// Clears any leftover offset so front sits exactly at 0 before back is
						// hidden.
						if(horizontalOffset != 0) {
							front.offsetLeftAndRight(-horizontalOffset);
							horizontalOffset = 0;
						}
						state = STATE_CLOSE;
						back.setVisibility(GONE);
					}
				}
			}, ANIMATION_DELAY);			
		}
	}
	public void toggle() {
		// Calls made during an animation do nothing.
		if (state == STATE_OPEN) {
			close();
		} else if (state == STATE_CLOSE) {
			open();
		}
	}
	
	public boolean isStateAnimating() {
		return state == STATE_ANIMATING_CLOSE || state == STATE_ANIMATING_OPEN;				
	}
	
	public boolean isStateOpen() {
		return state == STATE_OPEN;
	}
	
}
