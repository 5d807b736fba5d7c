package com.brinetia.brinetia.imageutils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.utils.ScreenUtils;

import java.util.Random;

public class MistBlink extends Drawable {
	private static final int duration = 1000;
	private float[] circXs = {.1f, 25.7f, 12.4f, 35.0f, 25.7f, 10.4f};
	private float[] circYs = {1.1f, 0.1f, 9.0f, 9.0f, 18.9f, 26.8f};
	private float[] circRads = {3.6f, 3.6f, 5.1f, 3.6f, 4.1f, 6.2f};

	// Colors
	private int[] circleColors;
	private int colorOn, colorOff;
	private int[] transitionStates;

	// Animation properties
	private Random rand;
	private Paint paint;
	private ValueAnimator fadein, goAnimator;
	private ArgbEvaluator argb;
	private double midDistance;

	private double colorDistance(int r1, int r2, int g1, int g2, int b1, int b2){
	    return Math.sqrt(Math.pow(r1 - r2, 2) + Math.pow(g1 - g2, 2) + Math.pow(b1 - b2, 2));
    }

    private boolean isOn(int i) {
        int colorB = circleColors[i];
        int or = Color.red(colorB), og = Color.green(colorB), ob = Color.blue(colorB);
        int ir = Color.red(colorOff), ig = Color.green(colorOff), ib = Color.blue(colorOff);
        int r = Color.red(colorOn), g = Color.green(colorOn), b = Color.blue(colorOn);
        return colorDistance(or, ir, og, ig, ob, ib) > colorDistance(or, r, og, g, ob, b);
    }

    /**
     * @param scale the scale of the MistBlink logo
     */
    public MistBlink(Context context, float scale) {
		float density = ScreenUtils.getDensity(context);

		/** Set up parameters relevant to painting */
		paint = new Paint();

		/** Set up Color states */
		colorOn = ContextCompat.getColor(context, R.color.colorAccent);
		colorOff = ContextKt.getAttrColor(context, R.attr.colorHintText);

		// Set values and modify them based on attributes.
		transitionStates = new int[]{0, 0, 0, 0, 0, 0};
		circleColors = new int[]{
				colorOn, colorOff, colorOff, colorOn, colorOff, colorOn
		};
		for (int i = 0; i <= 5; i++) {
			circXs[i] *= (density * scale);
			circRads[i] *= (density * scale);
			circYs[i] *= (density * scale);
		}

		/** Set up Animation */
		rand = new Random();
		midDistance =
		    colorDistance(Color.red(colorOn), Color.red(colorOff), Color.green(colorOn),
                Color.green(colorOff), Color.blue(colorOn), Color.blue(colorOff))/2 + 1;

		fadein = ValueAnimator.ofInt(colorOff, colorOn);
		fadein.setEvaluator(argb = new ArgbEvaluator());
		fadein.setDuration(duration);
		fadein.setRepeatCount(ValueAnimator.INFINITE);
		fadein.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationRepeat(Animator animator) {
				super.onAnimationRepeat(animator);

				boolean activeTransition = false;

				for (int i = 0; i < transitionStates.length; i++) {
					if (rand.nextInt(2) == 0) { // 50% randomization
						transitionStates[i] = 0;
					} else {
					    if (isOn(i)) {
					        transitionStates[i] = 2; // transition to off
					    } else {
					        transitionStates[i] = 1; // transition to on
					    }
					}
				}

				for(int state : transitionStates) {
					if(state != 0) activeTransition = true;
				}

				// Detect and fix dead repeat
				if(!activeTransition) {
					// Randomly select one light
					int r = rand.nextInt(6);
					if (isOn(r)) transitionStates[r] = 2;
                    else transitionStates[r] = 1;
				}
			}
		});

		goAnimator = ValueAnimator.ofInt(colorOff, colorOn);
		goAnimator.setEvaluator(argb);
		goAnimator.setDuration(500);
		goAnimator.setRepeatCount(5);
		goAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationRepeat(Animator animator) {
				super.onAnimationRepeat(animator);

				boolean topOn = isOn(0);

				for (int i = 0; i < transitionStates.length; i++) {
				    if (!topOn) transitionStates[i] = 1; // All transition on
                    else transitionStates[i] = 2; // transition off
				}
			}

			// Initialize first transition (the "on" stage)
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				for (int i = 0; i < transitionStates.length; i++) {
					if (isOn(i)) transitionStates[i] = 2;
                    else transitionStates[i] = 0;
				}
			}
		});
	}

	@Override
	public void draw(@NonNull Canvas c) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		for (int i = 0; i < circleColors.length; i++) {
			paint.setColor(circleColors[i]);
			c.drawCircle(circXs[i], circYs[i], circRads[i], paint);
		}
	}

	/**
	 * @param alpha Ignored, "Do nothing."
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Basic color tweening algorithm: Simplest color change possible. Works by calculating the
	 * Euclidean distance in RGB space with the following formula.
	 * <p>
	 * DIST(C_1, C_2) = sqrt(
	 * (r_1 - r_2)^2
	 * + (g_1 - g_2)^2
	 * + (b_1 - b_2)^2
	 * )
	 * <p>
	 * Where ci = (ri, gi, bi). Circles transitioning on take the animated color, circles
	 * transitioning off take the opposite color, once they are close enough to it.
	 *
	 * @param anim the running animator
	 * @return this drawable
	 */
	public MistBlink updateValues(ValueAnimator anim) {
		if (argb == null) argb = new ArgbEvaluator();
		int colorToTween = ((Integer) anim.getAnimatedValue());

		int opposite = (Integer) argb.evaluate(1 - anim.getAnimatedFraction(), colorOff, colorOn);
		for (int i = 0; i < transitionStates.length; i++) {
			int r1 = Color.red(circleColors[i]), g1 = Color.green(circleColors[i]), b1 = Color.blue(circleColors[i]);
			int r2 = Color.red(colorToTween), g2 = Color.green(colorToTween), b2 = Color.blue(colorToTween);
			int r3 = Color.red(opposite), g3 = Color.green(opposite), b3 = Color.blue(opposite);
			if(transitionStates[i] == 1){
			    if(colorDistance(r1, r2, g1, g2, b1, b2)<=midDistance)
                    circleColors[i] = colorToTween;
            }
            if(transitionStates[i] == 2){
                if(!(colorDistance(r1, r3, g1, g3, b1, b3)>midDistance)){
                    circleColors[i] = opposite;
                }
			}
		}
		return this;
	}

	public ValueAnimator getBlinkAnimator() {
		return fadein;
	}

	public ValueAnimator getGoAnimator() {
		return goAnimator;
	}
}
