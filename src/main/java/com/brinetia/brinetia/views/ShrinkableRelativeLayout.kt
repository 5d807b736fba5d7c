/*
 * Makes the whole layout act as one pressable button that shrinks and fades while held and springs
 * back on release. On the first down it records its measured size and margins, places a snapshot
 * of itself (or of shrinkView) in an image overlay, and posts an animation toward FINAL_SCALE.
 * Size changes go through layout params and margins, so the outer box the layout takes up stays
 * about the same. A release or cancel clears pending handler work and posts a restore to full
 * size, which ends in performClick when the release counts as a click. Every animation run is
 * built by shrinkAnimationFactory, which replaces the shared animators and starts from the current
 * values.
 */
package com.brinetia.brinetia.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

class ShrinkableRelativeLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), Shrinkable {
    companion object {
        const val SHRINK_TIME: Long = 100
        const val FINAL_SCALE: Float = .97f

    }

    private val mOnTouchListeners = mutableListOf<OnTouchListener>()
    /**
     * Bound to the looper of the thread that builds the view; every animation run is posted here,
     * so removeCallbacksAndMessages can drop them all at once.
     */
    private val mHandler = Handler()

    /**
     * Captured only on a down while still 0; scaleView works from these saved values rather than
     * the current params, so repeated shrinks don't compound.
     */
    private var originalWidth: Int = 0
    private var originalHeight: Int = 0

    private var originalLeftMargin: Int = 0
    private var originalTopMargin: Int = 0
    private var originalRightMargin: Int = 0
    private var originalBottomMargin: Int = 0

    /**
     * Overlay added on the first down to this layout or to shrinkView, then filled with a
     * drawing-cache snapshot on each down.
     */
    private var mImageView = ImageView(context)

    /**
     * When set, the overlay is added to this group and the snapshot is taken from it instead of
     * from the layout itself.
     */
    var shrinkView: ViewGroup? = null

    var unshrinkOnCancel = true
    var removeImageOnCancel = false

    /**
     * Milliseconds to wait before the restore after a release or cancel; 0 posts it at once.
     */
    var resizeDelay = 0L

    private fun setOriginalProperties() {
        val layoutParams = this.layoutParams
        originalWidth = this.measuredWidth
        originalHeight = this.measuredHeight

        if (layoutParams is ViewGroup.MarginLayoutParams) {
            originalLeftMargin = layoutParams.leftMargin
            originalRightMargin = layoutParams.rightMargin
            originalTopMargin = layoutParams.topMargin
            originalBottomMargin = layoutParams.bottomMargin
        }
    }

    var mCurrentShrink = 1f
    var mShrinker: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Centres the smaller box inside the original space. For 200x100 at 0.97 it gives 194x97, with
     * the left and right margins each +3 and the top and bottom each +1, because 3/2 truncates.
     */
    internal fun scaleView(percentage: Float) {
        this.mCurrentShrink = percentage
        val layoutParams = this.layoutParams
        layoutParams.width = (originalWidth * percentage).toInt()
        layoutParams.height = (originalHeight * percentage).toInt()

        val widthDiff: Int = originalWidth - layoutParams.width
        val heightDiff: Int = originalHeight - layoutParams.height

        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.leftMargin = originalLeftMargin + widthDiff / 2
            layoutParams.rightMargin = originalRightMargin + widthDiff / 2
            layoutParams.topMargin = originalTopMargin + heightDiff / 2
            layoutParams.bottomMargin = originalBottomMargin + heightDiff / 2
        }

        // Assigning the params back makes the view lay itself out again with the new size.
        this.layoutParams = layoutParams
    }

    var mCurrentDim = 1f
    var mDimmer: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Maps the animated value to alpha, so alpha stays 1 at full size and is 0.5 at FINAL_SCALE:
     * (0.06 + 0.97 - 1) / 0.06 = 0.5.
     */
    internal fun dimView(percentage: Float) {
        this.mCurrentDim = percentage

        val invertedPerc = 2 - 1.94f
        val number = invertedPerc + percentage

        alpha = (number - 1) / invertedPerc
    }

    /**
     * withShrink and withDim choose which animators start, and withClick matters only when end is
     * 1, because only then is the end listener attached.
     */
    private fun shrinkAnimationFactory(end: Float, withShrink: Boolean, withDim: Boolean, withClick: Boolean): Runnable {
        return object : Runnable {
            override fun run() {
                // Cancelling first and starting from mCurrentShrink lets a reversed press pick up
                // where the last run stopped instead of jumping.
                mShrinker.cancel()

                mShrinker = (ValueAnimator.ofFloat(mCurrentShrink, end))
                mShrinker.duration = SHRINK_TIME
                mShrinker.repeatCount = 0
                mShrinker.addUpdateListener { valueAnimator: ValueAnimator ->
                    scaleView(valueAnimator.animatedValue as Float)
                }
                if (end == 1f) {
                    mShrinker.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(p0: Animator?) {
                        }

                        // ValueAnimator.cancel also calls onAnimationEnd, so a restore cut short
                        // by a newer run still clicks and hides the image here.
                        override fun onAnimationEnd(p0: Animator?) {
                            if (withClick) {
                                performClick()
                            }
                            if (removeImageOnCancel) {
                                removeImage()
                            }
                        }

                        override fun onAnimationCancel(p0: Animator?) {
                        }

                        override fun onAnimationStart(p0: Animator?) {}
                    })
                }

                mDimmer.cancel()

                mDimmer = (ValueAnimator.ofFloat(mCurrentDim, end))
                mDimmer.duration = SHRINK_TIME
                mDimmer.repeatCount = 0
                mDimmer.addUpdateListener { valueAnimator: ValueAnimator -> dimView(valueAnimator.animatedValue as Float) }

                if (withShrink) {
                    mShrinker.start()
                }
                if (withDim) {
                    mDimmer.start()
                }
            }
        }
    }


    /**
     * Same as forceCancel, except the restore ends with performClick.
     */
    private fun forceCancelWithClick() {
        mHandler.removeCallbacksAndMessages(null)
        // Remove all queued messages
        // If we pressed a bunch of times quickly
        if (resizeDelay == 0L) {
            mHandler.post(shrinkAnimationFactory(1f, true, true, true))
        } else {
            mHandler.postDelayed(shrinkAnimationFactory(1f, true, true, true), resizeDelay)
        }
    }

    override fun forceCancel() {
        mHandler.removeCallbacksAndMessages(null)
        // Remove all queued messages
        // If we pressed a bunch of times quickly
        if (resizeDelay == 0L) {
            mHandler.post(shrinkAnimationFactory(1f, true, true, false))
        } else {
            mHandler.postDelayed(shrinkAnimationFactory(1f, true, true, false), resizeDelay)
        }
    }

    /**
     * Fades alpha back to 1 and leaves the size where it is; the old shrinker is cancelled but not
     * restarted.
     */
    fun forceUndim() {
        mHandler.removeCallbacksAndMessages(null)
        mHandler.post(shrinkAnimationFactory(1f, false, true, false))
    }
    fun addImage() {
        mImageView.visibility = View.VISIBLE
    }

    fun removeImage() {
        mImageView.visibility = View.GONE
    }

    fun addOnTouchListener(listener: OnTouchListener) {
        mOnTouchListeners.add(listener)
    }

    /**
     * Restores the listeners, delay and unshrinkOnCancel to their defaults; removeImageOnCancel
     * and shrinkView keep their values.
     */
    fun reset() {
        mOnTouchListeners.clear()
        resizeDelay = 0
        unshrinkOnCancel = true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Always take the touch events away from the children
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Don't consume touches when the layout is not enabled / not clickable
        if (!(isEnabled && isClickable)) {
            return false
        }
        // The added listeners see every event that passes the enabled check, before the layout
        // acts on it; what they return is ignored.
        for (onTouchListener in mOnTouchListeners) {
            onTouchListener.onTouch(this, event)
        }

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (originalWidth == 0) {
                    setOriginalProperties()
                }
                // Shows the overlay again if an earlier restore hid it.
                if (removeImageOnCancel) {
                    mImageView.visibility = View.VISIBLE
                }
                if (mImageView.parent == null) {
                    if (shrinkView == null) {
                        this.addView(mImageView)
                    } else {
                        shrinkView!!.addView(mImageView)
                    }
                    val layoutParams = mImageView.layoutParams as MarginLayoutParams
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    mImageView.layoutParams = layoutParams
                    mImageView.isClickable = false
                    mImageView.isFocusable = false
                }

                // The snapshot is refreshed on each down, so the overlay shows the layout as it
                // was last drawn while it resizes.
                try {
                    if (shrinkView == null) {
                        isDrawingCacheEnabled = true
                        mImageView.setImageDrawable(SafeBitmapDrawable(resources, drawingCache))
                    } else {
                        shrinkView!!.isDrawingCacheEnabled = true
                        mImageView.setImageDrawable(SafeBitmapDrawable(shrinkView!!.resources, shrinkView!!.drawingCache))
                    }
                } catch (ex: IllegalStateException) {
                    // the view may already be drawing;
                    // keep the current image
                }


                mHandler.post(shrinkAnimationFactory(FINAL_SCALE, true, true, false))
            }
            MotionEvent.ACTION_UP -> {
                // A release that isInside accepts restores and then clicks; any other release only
                // restores.
                if (isInside(this, event!!)) {
                    forceCancelWithClick()
                } else {
                    forceCancel()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // With unshrinkOnCancel false, a cancelled gesture leaves the layout shrunk until
                // a later release or forceCancel.
                if (unshrinkOnCancel) {
                    forceCancel()
                }
            }
        }
        // Returning true for every action keeps the rest of the gesture coming to this view after
        // the down.
        return true
    }
}
