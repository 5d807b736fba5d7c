/*
 * Turns touches on the layout into a press animation: a finger down captures the layout's size and
 * margins once, shows a snapshot, and shrinks and dims it; a finger up or a cancel grows it back.
 * Each animation is built as a Runnable by shrinkAnimationFactory and posted on mHandler, which
 * drops any step still pending, so only the latest press state runs. The two animators share
 * mCurrentShrink and mCurrentDim with scaleView and dimView, so a new animation starts from
 * wherever the last one stopped. The click comes from the grow-back's end listener, not from the
 * touch itself.
 */
package com.brinetia.brinetia.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * ShrinkableRelativeLayout on a ConstraintLayout: takes every touch from its children; on press it
 * shrinks toward FINAL_SCALE and dims, on release it grows back and clicks once the grow ends.
 * While pressed a snapshot of the content is shown over it.
 *
 * Extra switches: dimOff keeps the dim where it is; neverRemoveImage leaves the snapshot image as
 * it is (no snapshot is shown or removed); the cancel listener runs on a cancelled touch and the
 * no-click listener when a grow-back ends without a click.
 */
public class ShrinkableConstraintLayout extends ConstraintLayout implements Shrinkable {
    public static final long SHRINK_TIME = 100;
    public static final float FINAL_SCALE = .97f;

    /**
     * Extra listeners that see every touch before the press logic; their return values are
     * ignored.
     */
    private final List<View.OnTouchListener> mOnTouchListeners = new ArrayList<>();
    private final Handler mHandler = new Handler();

    /**
     * Captured on the first finger down and never refreshed after that, unless the width read was
     * 0; every later shrink scales from these values.
     */
    private int originalWidth = 0;
    private int originalHeight = 0;
    private int originalLeftMargin = 0;
    private int originalTopMargin = 0;
    private int originalRightMargin = 0;
    private int originalBottomMargin = 0;
    /**
     * Read at construction and changed by setShadow; the press scales the elevation down from this
     * value.
     */
    private float originalElevation = 0f;

    protected ImageView mImageView;

    @Nullable private ViewGroup shrinkView = null;
    private boolean unshrinkOnCancel = true;
    private boolean removeImageOnCancel = false;
    private boolean neverRemoveImage = false;
    private boolean dimOff = false;
    /**
     * Delay in milliseconds before a grow-back or forced cancel is applied; the shrink on finger
     * down never waits for it.
     */
    private long resizeDelay = 0L;

    @Nullable private Function0<Unit> onCancelListener = null;
    @Nullable private Function0<Unit> onNoClickListener = null;
    @Nullable private Function0<Unit> onAnimationStartListener = null;
    @Nullable private Function0<Unit> onAnimationEndListener = null;

    /**
     * Last applied scale and alpha fraction, kept so a reversed animation picks up mid-way instead
     * of jumping back to an end value.
     */
    private float mCurrentShrink = 1f;
    /**
     * Starts as an idle animator so the first cancel() has an object to act on.
     */
    private ValueAnimator mShrinker = ValueAnimator.ofFloat(0f, 1f);
    private float mCurrentDim = 1f;
    private ValueAnimator mDimmer = ValueAnimator.ofFloat(0f, 1f);

    public ShrinkableConstraintLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        originalElevation = getElevation();
    }

    public float getOriginalElevation() {
        return originalElevation;
    }

    public void setOriginalElevation(float elevation) {
        originalElevation = elevation;
    }

    public boolean getRemoveImageOnCancel() {
        return removeImageOnCancel;
    }

    public void setRemoveImageOnCancel(boolean remove) {
        removeImageOnCancel = remove;
    }

    public void setUnshrinkOnCancel(boolean unshrink) {
        unshrinkOnCancel = unshrink;
    }

    public void setShrinkView(@Nullable ViewGroup view) {
        shrinkView = view;
    }

    public void setResizeDelay(long delay) {
        resizeDelay = delay;
    }

    public void setNeverRemoveImage(boolean never) {
        neverRemoveImage = never;
    }

    public void setDimOff(boolean off) {
        dimOff = off;
    }

    public void setOnCancelListener(@Nullable Function0<Unit> listener) {
        onCancelListener = listener;
    }

    public void setOnNoClickListener(@Nullable Function0<Unit> listener) {
        onNoClickListener = listener;
    }

    /** Runs when the press starts shrinking the view. */
    public void setOnAnimationStartListener(@Nullable Function0<Unit> listener) {
        onAnimationStartListener = listener;
    }

    /** Runs when the view is back to its full size. */
    public void setOnAnimationEndListener(@Nullable Function0<Unit> listener) {
        onAnimationEndListener = listener;
    }

    /**
     * Raises the view by the elevation of the dimension resource (0 for none); the press lowers it
     * from there.
     */
    public void setShadow(@DimenRes int elevationRes) {
        originalElevation = elevationRes == 0 ? 0f : getResources().getDimension(elevationRes);
        setElevation(originalElevation);
    }

    private void setOriginalProperties() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        originalWidth = getMeasuredWidth();
        originalHeight = getMeasuredHeight();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
            originalLeftMargin = margins.leftMargin;
            originalRightMargin = margins.rightMargin;
            originalTopMargin = margins.topMargin;
            originalBottomMargin = margins.bottomMargin;
        }
    }

    /**
     * Shrinks about the centre: the pixels lost from the size are added half to each margin. The
     * elevation sinks with the press.
     */
    protected void scaleView(float percentage) {
        mCurrentShrink = percentage;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Before the first finger down has recorded a size, only mCurrentShrink is updated and the
        // layout is left alone.
        if (layoutParams == null || originalWidth == 0) {
            return;
        }
        // For a 200 px wide view at 0.97 the width becomes 194, widthDiff is 6 and each side
        // margin grows by 3, so the centre stays put.
        layoutParams.width = (int) (originalWidth * percentage);
        layoutParams.height = (int) (originalHeight * percentage);
        int widthDiff = originalWidth - layoutParams.width;
        int heightDiff = originalHeight - layoutParams.height;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
            margins.leftMargin = originalLeftMargin + widthDiff / 2;
            margins.rightMargin = originalRightMargin + widthDiff / 2;
            margins.topMargin = originalTopMargin + heightDiff / 2;
            margins.bottomMargin = originalBottomMargin + heightDiff / 2;
        }
        setLayoutParams(layoutParams);
        // Runs from 0 at full size to 1 at FINAL_SCALE: at 0.985 it is 0.5, giving half the
        // original elevation; a scale below FINAL_SCALE would go above 1, which the max clamps to
        // 0 elevation.
        float pressed = (1f - percentage) / (1f - FINAL_SCALE);
        setElevation(originalElevation * Math.max(0f, 1f - pressed));
    }

    /**
     * Alpha follows the press: 1 at full size, 0.5 at FINAL_SCALE.
     */
    public void dimView(float percentage) {
        mCurrentDim = percentage;
        // 2 - 1.94 gives 0.06, so alpha works out to (percentage - 0.94) / 0.06; at 0.985 that is
        // 0.75.
        float invertedPerc = 2 - 1.94f;
        setAlpha((invertedPerc + percentage - 1) / invertedPerc);
    }

    private Runnable shrinkAnimationFactory(final float end, final boolean withShrink, final boolean withDim, final boolean withClick) {
        return () -> {
            // The old animator is cancelled first so two animators never write the size at once.
            mShrinker.cancel();
            mShrinker = ValueAnimator.ofFloat(mCurrentShrink, end);
            mShrinker.setDuration(SHRINK_TIME);
            mShrinker.addUpdateListener(animator -> scaleView((Float) animator.getAnimatedValue()));
            // Only a grow-back (end 1) carries the end listener, so the click, the no-click
            // listener and the image removal happen once the view is full size again.
            if (end == 1f) {
                mShrinker.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (onAnimationEndListener != null) {
                            onAnimationEndListener.invoke();
                        }
                        // withClick is true only for a finger lifted inside the bounds; any other
                        // grow-back runs the no-click listener instead.
                        if (withClick) {
                            performClick();
                        } else if (onNoClickListener != null) {
                            onNoClickListener.invoke();
                        }
                        if (removeImageOnCancel && !neverRemoveImage) {
                            removeImage();
                        }
                    }
                });
            }

            // The dimmer is always cancelled and rebuilt, but started only when dimming is asked
            // for and not switched off, so with dimOff the alpha stays where it stopped.
            mDimmer.cancel();
            mDimmer = ValueAnimator.ofFloat(mCurrentDim, end);
            mDimmer.setDuration(SHRINK_TIME);
            mDimmer.addUpdateListener(animator -> dimView((Float) animator.getAnimatedValue()));

            // With withShrink false the new shrinker is never started, so the size stays where the
            // cancelled one left it.
            if (withShrink) {
                if (end != 1f && onAnimationStartListener != null) {
                    onAnimationStartListener.invoke();
                }
                mShrinker.start();
            }
            if (withDim && !dimOff) {
                mDimmer.start();
            }
        };
    }

    private void postAnimation(Runnable runnable) {
        // Drops every pending animation step, so a quick down and up does not leave an older step
        // to run after a newer one.
        mHandler.removeCallbacksAndMessages(null);
        if (resizeDelay == 0L) {
            mHandler.post(runnable);
        } else {
            mHandler.postDelayed(runnable, resizeDelay);
        }
    }

    @Override
    public void forceCancel() {
        postAnimation(shrinkAnimationFactory(1f, true, true, false));
    }

    public void forceUndim() {
        mHandler.removeCallbacksAndMessages(null);
        // Skips resizeDelay and returns only the alpha to full; the size is not animated.
        mHandler.post(shrinkAnimationFactory(1f, false, true, false));
    }

    /**
     * Stops a running dim where it is.
     */
    public void forceCancelDimmer() {
        mDimmer.cancel();
    }

    public void addImage() {
        mImageView.setVisibility(View.VISIBLE);
    }

    public void removeImage() {
        mImageView.setVisibility(View.GONE);
    }

    public void addOnTouchListener(View.OnTouchListener listener) {
        mOnTouchListeners.add(listener);
    }

    /**
     * Clears only the touch listeners, the delay and the cancel switch; the image switches,
     * dimOff, the shadow and the callbacks stay as set.
     */
    public void reset() {
        mOnTouchListeners.clear();
        resizeDelay = 0;
        unshrinkOnCancel = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch goes to this layout; its children never receive one.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or non-clickable layout returns false, so the touch is not consumed here and
        // no animation starts.
        if (!(isEnabled() && isClickable())) {
            return false;
        }
        for (View.OnTouchListener listener : mOnTouchListeners) {
            listener.onTouch(this, event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A zero width means nothing usable was captured yet, so the size is read again on
                // each finger down until it is.
                if (originalWidth == 0) {
                    setOriginalProperties();
                }
                if (!neverRemoveImage) {
                    showSnapshot();
                }
                mHandler.removeCallbacksAndMessages(null);
                // The shrink is posted without resizeDelay so the press shows at once.
                mHandler.post(shrinkAnimationFactory(FINAL_SCALE, true, true, false));
                break;
            case MotionEvent.ACTION_UP:
                // Whether the lifted finger is still inside decides if the grow-back ends in a
                // click.
                postAnimation(shrinkAnimationFactory(1f, true, true, ShrinkableKt.isInside(this, event)));
                break;
            case MotionEvent.ACTION_CANCEL:
                // The cancel listener runs even when unshrinkOnCancel is off and the view stays
                // shrunk.
                if (onCancelListener != null) {
                    onCancelListener.invoke();
                }
                if (unshrinkOnCancel) {
                    forceCancel();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Puts a snapshot of the current rendering over the content (or over shrinkView) for the press.
     */
    private void showSnapshot() {
        // Only made visible again here when it is removed after a cancel; otherwise its visibility
        // is left as it is.
        if (removeImageOnCancel) {
            mImageView.setVisibility(View.VISIBLE);
        }
        ViewGroup holder = shrinkView == null ? this : shrinkView;
        // The image view is added once, filling the holder, and made non-clickable and
        // non-focusable so it takes no touches of its own.
        if (mImageView.getParent() == null) {
            holder.addView(mImageView);
            ViewGroup.LayoutParams params = mImageView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mImageView.setLayoutParams(params);
            mImageView.setClickable(false);
            mImageView.setFocusable(false);
        }
        try {
            holder.setDrawingCacheEnabled(true);
            // The drawing cache may be null; SafeBitmapDrawable then draws nothing.
            mImageView.setImageDrawable(new SafeBitmapDrawable(holder.getResources(), holder.getDrawingCache()));
        } catch (IllegalStateException ignored) {
            // the view may already be drawing; keep the current image
        }
    }
}
