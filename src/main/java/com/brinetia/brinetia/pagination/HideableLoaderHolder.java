/*
 * Holds a pagination loader row whose spinner turns while the row is bound and is cleared when the
 * row is switched off. The constructor loads a rotate animation, and onBind runs only when that
 * animation and a context exist. onBind sets the spinner drawable and starts an ObjectAnimator
 * that turns the spin view from 0 to 360 degrees once per second, repeating forever.
 * switchOn(false) removes the drawable and cancels that animator.
 */
package com.brinetia.brinetia.pagination;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.imageutils.LoadSpinnerKt;

import org.jetbrains.annotations.NotNull;

public class HideableLoaderHolder extends LoaderHolder {
    private Context context;
    private Animation spinAnimation;
    private ObjectAnimator spinAnimator;

    public HideableLoaderHolder(@NotNull View v, int id) {
        super(v, id);

        this.context = v.getContext();
        // Without a context neither the animation nor the spinner is set up, and onBind then
        // leaves the spin view untouched.
        if (this.context != null) {
            this.spinAnimation = AnimationUtils.loadAnimation(this.context, R.anim.rotate);
            this.spinAnimation.setInterpolator(new LinearInterpolator());
        }
    }

    @Override
    public void onBind() {
        if (this.spinAnimation != null && this.context != null) {
            this.getSpinView().setImageDrawable(LoadSpinnerKt.getLoadSpinner(this.context, R.attr.colorAccent, 24));
            ObjectAnimator animator = ObjectAnimator.ofFloat(
                    this.getSpinView(),
                    "rotation", 0f, 360f
            );
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // Rebinding a recycled holder would otherwise leave the earlier infinite animator
            // running next to the new one on the same view.
            if (this.spinAnimator != null) {
                this.spinAnimator.cancel();
            }
            this.spinAnimator = animator;
            animator.start();
        }
    }

    @Override
    public void switchOn(boolean isOn) {
        // switchOn(true) changes nothing here; the spinner starts again only on the next onBind.
        if (!isOn) {
            this.getSpinView().setImageDrawable(null);
            this.getSpinView().clearAnimation();
            if (this.spinAnimator != null) {
                this.spinAnimator.cancel();
                this.spinAnimator = null;
            }
        }
    }
}
