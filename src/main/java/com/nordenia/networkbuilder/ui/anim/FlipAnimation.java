package com.nordenia.networkbuilder.ui.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card around its vertical axis: the face turns away and, half way, gives its place to the back.
 * Started on the view that holds both sides.
 */
public class FlipAnimation extends Animation {

	private static final long DURATION = 500;

	private final Camera camera = new Camera();

	private View fromView;
	private View toView;

	private float centerX;
	private float centerY;

	private boolean forward = true;

	public FlipAnimation(View face, View back) {
		this.fromView = face;
		this.toView = back;
		setDuration(DURATION);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Turns the back to the face instead
	 */
	public void reverse() {
		forward = false;
		View face = toView;
		toView = fromView;
		fromView = face;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2f;
		centerY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// 0 to 180 degrees; the second half is drawn from -90 back to 0 so the side shown is never mirrored
		float degrees = (float) (180.0 * interpolatedTime);
		if (interpolatedTime >= 0.5f) {
			degrees -= 180.f;
			fromView.setVisibility(View.GONE);
			toView.setVisibility(View.VISIBLE);
		}
		if (forward) {
			degrees = -degrees;
		}

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
