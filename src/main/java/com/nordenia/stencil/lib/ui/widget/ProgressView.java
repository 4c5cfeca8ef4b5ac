/*
 * Draws a horizontal step indicator under a TextView's own text: one circle per label, joined by
 * lines, with each label centred above its circle. Steps whose index is below progress use the
 * hint-text colours, and the rest use the text colour. Labels come from the entries attribute,
 * from fixed preview labels in edit mode, or from setInfo. The overridden invalidate re-measures
 * the longest label and refreshes the paints, and onMeasure and onDraw both depend on that cached
 * size.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgressView extends TextView {

	private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHighlightPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHighlightPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHighlightPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect labelsTextSize = new Rect();
	private final Rect bounds = new Rect();
	private List<CharSequence> labels;

	private float radius;

	private static final int DEFAULTCOLOR = 0xFFFFFFFF;
	private static final float DEFAULTRADIUS = 10f;
	private static final int DEFAULTTEXTSIZE = 10;
	private boolean hasInformation;
	private int progress;

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public ProgressView(Context context) {
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	private void initView(Context context, AttributeSet attrs, int defStyle) {

		paintStroke.setStyle(Paint.Style.STROKE);
		paintFill.setStyle(Paint.Style.FILL);
		mHighlightPaintStroke.setStyle(Paint.Style.STROKE);
		mHighlightPaintFill.setStyle(Paint.Style.FILL);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.progressView, defStyle, 0);

		setRadius(a.getDimension(R.styleable.progressView_radius, DEFAULTRADIUS));
		// The default of 1 highlights only the first circle.
		progress = a.getInt(R.styleable.progressView_progress, 1);


		if(isInEditMode()){
			List<CharSequence> cutCircles = new ArrayList<CharSequence>();
			cutCircles.add("This");
			cutCircles.add("Is");
			cutCircles.add("Only");
			cutCircles.add("A");
			cutCircles.add("Preview");

			setInfo(cutCircles);
		}else{
			CharSequence[] entries = a.getTextArray(R.styleable.progressView_entries);
			if(entries != null){
				// A fixed-size list is fine here because setInfo copies it.
				List<CharSequence> cutCircles = Arrays.asList(entries);
				setInfo(cutCircles);
			}
			
		}
		a.recycle();
		invalidate();

	}

	private void setTextPaintValues() {
		paintText.set(getPaint());
		// Colours are resolved for the current drawable state, so state-dependent text colours
		// take effect on the next invalidate.
		paintText.setColor(getTextColors().getColorForState(getDrawableState(), 0));
		paintFill.setColor(getTextColors().getColorForState(getDrawableState(), 0));
		paintStroke.setColor(getTextColors().getColorForState(getDrawableState(), 0));

		ColorStateList highlightColors = getHintTextColors();

		if (highlightColors == null) {
			// Highlight colours default to black and are written back as the hint colour, so later
			// calls find them non-null.
			highlightColors = ColorStateList.valueOf(Color.BLACK);
			setHintTextColor(highlightColors);
		}

		mHighlightPaintText.set(getPaint());
		mHighlightPaintText.setColor(highlightColors.getColorForState(getDrawableState(), 0));
		mHighlightPaintStroke.setColor(highlightColors.getColorForState(getDrawableState(), 0));
		mHighlightPaintFill.setColor(highlightColors.getColorForState(getDrawableState(), 0));
	}

	public void setRadius(float radius) {
		this.radius = radius;
		// Connecting lines are half as thick as the circle radius.
		paintStroke.setStrokeWidth(radius / 2);
		mHighlightPaintStroke.setStrokeWidth(radius / 2);
		invalidate();
	}

	public float getRadius() {
		return radius;
	}

	public void setInfo(List<CharSequence> labels) {

		// At least two labels are required because onDraw divides the horizontal span by the label
		// count minus one.
		if (labels.size() < 2) {
			throw new IllegalArgumentException("cutCircles lenght must be greather than or equal to 2");
		}

		// The list is copied, so later changes to the caller's list do not affect drawing.
		this.labels = new ArrayList<CharSequence>(labels);
		hasInformation = true;
		invalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// labels is null during construction, before any labels are set, so measuring is skipped
		// until then.
		if (labels != null) {

			String text = "";
			// The longest label is chosen by character count; its bounds give the horizontal
			// margin at each end and the height of the label band.
			for (int i = 0; i < labels.size(); i++) {
				String currtext = labels.get(i).toString();
				if (currtext.length() > text.length()) {
					text = currtext;
				}

			}
			paintText.getTextBounds(text, 0, text.length(), labelsTextSize);

			setTextPaintValues();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (hasInformation) {
			
			final int sizeTimeX = labelsTextSize.width();
			final int sizeAirY = labelsTextSize.height();
			
			final int offsetX = sizeTimeX / 2;
			// Centres a block one label-height plus four radii tall within the padded height. The
			// labels sit at the top of the block and the circles below them.
			final int offsetY = (int) (((getHeight() - getPaddingTop() - getPaddingBottom() + 1) - (sizeAirY + radius * 4)) / 2.0f) + getPaddingTop();
			final int minPosX = getPaddingLeft();
			final int maxPosX = getWidth() - getPaddingRight();
			final int firstPosX = minPosX + offsetX;
			final int lastPosX = maxPosX - offsetX;
			final int baseLabelsY = offsetY + sizeAirY + 2;
			final int centerCirclesY = (int) (offsetY + sizeAirY + radius * 2);
			// Example: width 300, no padding, widest label 40 px and three labels give firstPosX
			// 20, lastPosX 280 and step 130, so the circles sit at x 20, 150 and 280.
			final double step = (lastPosX - firstPosX) / (double) (labels.size() - 1);

			int x1 = firstPosX;
			int x2;
			// Lines are drawn before circles so the circles cover the line ends.
			for (int i = 1; i < labels.size(); i++) {
				x2 = (int) (firstPosX + (i * step));
				canvas.drawLine(x1 + radius / 2, centerCirclesY, x2 - radius / 2, centerCirclesY, i < progress ? mHighlightPaintStroke : paintStroke);
				x1 = x2;
			}

			for (int i = 0; i < labels.size(); i++) {
				int x = (int) (firstPosX + (i * step));
				canvas.drawCircle(x, centerCirclesY, radius, i < progress ? mHighlightPaintFill : paintFill);

				String labelFirstTop = labels.get(i) != null ? labels.get(i).toString() : null;
				if (labelFirstTop != null) {
					paintText.getTextBounds(labelFirstTop, 0, labelFirstTop.length(), bounds);
					// Each label is centred on its circle using its own measured width rather than
					// the longest label's width.
					canvas.drawText(labelFirstTop, x - (bounds.width() / 2), baseLabelsY, i < progress ? mHighlightPaintText : paintText);
				}

			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureLong(widthMeasureSpec);
		int height = measureShort(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureLong(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			final int sizeAirX = labelsTextSize.width();
			// The wrap width fits two label-plus-diameter units. For example, a 40 px label and
			// radius 10 give 120 px plus padding.
			result = (int) (getPaddingLeft() + getPaddingRight() + (sizeAirX + radius * 2) * 2);
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureShort(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			final int sizeAirY = labelsTextSize.height();
			// The wrap height is the padding plus one pixel, the label height and four radii,
			// matching the vertical block centred in onDraw.
			result = (int) (getPaddingTop() + getPaddingBottom() + 1 + (sizeAirY + radius * 4));
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	
}
