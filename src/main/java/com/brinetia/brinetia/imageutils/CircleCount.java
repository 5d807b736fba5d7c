/*
 * Drawable that paints a row of numCircles circles of equal radius on one horizontal line, in one
 * of two modes. While count is zero, the multiplier value fills that many circles, half-fills one
 * more for a remaining half step, and leaves the rest empty. When count is above zero, only the
 * circle at position count is filled. All shapes go through a ScalableCanvas built with
 * getScale(), and one Paint is reused, its style and color reset before each shape.
 */
package com.brinetia.brinetia.imageutils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CircleCount extends ScalableDrawable {
	// Sequence painting fields
	private int
			circleColor, emptyColor, outlineColor,
			spacing,
			count, numCircles;
	private float
			radius, strokeWidth,
			multiplier;
	private Paint paint;

	public CircleCount(int filledCircle, int emptyCircle, int outlineColor, float radius, float strokeWidth, int totalCircles, int spacingMultiple) {
		multiplier = 0;
		count = 0;
		paint = new Paint();
		this.circleColor = filledCircle;
		this.emptyColor = emptyCircle;
		this.outlineColor = outlineColor;
		this.radius = radius;
		this.strokeWidth = strokeWidth;
		this.numCircles = totalCircles;
		// spacing is a multiple of the radius: circle x is centred at radius + spacing * radius *
		// x, so with radius 10 and spacing 3 the centres sit at 10, 40 and 70.
		this.spacing = spacingMultiple;
	}

	private void drawEmptyCircle(ScalableCanvas c, int x) {
		// A color of 0 means that layer is skipped, so an empty circle may be drawn as an outline
		// only, a fill only, or not at all.
		if(emptyColor != 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(emptyColor);
			c.drawCircle(radius + spacing * radius * x, radius, radius, paint);
		}
		if(outlineColor != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(outlineColor);
			c.drawCircle(radius + spacing * radius * x, radius, radius, paint);
		}
	}

	private void drawFullCircle(ScalableCanvas c, int x) {
		if(circleColor != 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(circleColor);
			c.drawCircle(radius + spacing * radius * x, radius, radius, paint);
		}
	}

	private void drawHalfCircle(ScalableCanvas c, int x) {
		// Bounding box of circle x, matching the centre used by the full and empty circles.
		RectF r = new RectF(spacing * radius * x, 0, spacing * radius * x + 2 * radius, 2 * radius);

		if(emptyColor != 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(emptyColor);
			// Sweeping 180 degrees from -90 covers the right half, which is painted in the empty
			// style.
			c.drawArc(r, -90,  180, true, paint);
		}

		if(outlineColor != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(outlineColor);
			c.drawArc(r, -90, 180, true, paint);
		}

		if(circleColor != 0){
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(circleColor);
			// The left half, from 90 to 270 degrees, is filled last so it is drawn over the
			// outline.
			c.drawArc(r, 90, 180, false, paint);
		}
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);

		ScalableCanvas c = new ScalableCanvas(canvas, getScale());

		if(multiplier >= 0 && count == 0) {
			for(int i = 0; i < (int)multiplier; i++) {
				drawFullCircle(c, i);
			}
			// Rounds down to half steps: 2.5 or 2.7 gives 5 and draws a half circle at index 2,
			// while 2.4 gives 4 and draws none.
			boolean midHalf = ((int) (2 * multiplier)) % 2 == 1;
			if(midHalf) {
				drawHalfCircle(c, (int)multiplier);
			}

			// Empty circles start after the full ones and any half circle, up to numCircles.
			for(int i = (int)multiplier + (midHalf ? 1 : 0); i < numCircles; i++) {
				drawEmptyCircle(c, i);
			}
		} else if(count > 0) {
			// Count mode: for count 3, circles 0 and 1 are empty, circle 2 is filled, and the rest
			// are empty.
			for(int i = 0; i < count - 1; i++) {
				drawEmptyCircle(c, i);
			}
			drawFullCircle(c, count-1);
			for(int i = count; i < numCircles; i++) {
				drawEmptyCircle(c, i);
			}
		}
	}

	/**
	 * @param alpha Ignored, "Do nothing."
	 */
	@Override
	public void setAlpha(int alpha) {}
	@Override
	public void setColorFilter(@Nullable ColorFilter cf) {}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@NonNull
	public CircleCount setCount(int c) {
		count = c;

		// Clamped to 0..numCircles, and this is returned so setters can be chained.
		if(count > numCircles) count = numCircles;
		if(count < 0) count = 0;

		return this;
	}
	@NonNull
	public CircleCount setMultiplier(float f) {
		multiplier = f;

		// Clamped to 0..numCircles, so the loop in draw never runs past the last circle.
		if(multiplier > numCircles) multiplier = numCircles;
		if(multiplier < 0) multiplier = 0;

		return this;
	}

	public int getTotalCircles() {
		return numCircles;
	}
}
