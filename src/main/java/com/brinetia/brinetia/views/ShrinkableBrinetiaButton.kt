/*
 * A bold text button that fakes a press effect: on touch down it hides itself behind an ImageView
 * holding a snapshot of its own drawing. It then animates its layout size and the snapshot's gray
 * tint down to finalScale. On release or cancel a restoring animation runs, and when it ends the
 * button is shown again, the snapshot bitmap is recycled, a click may be performed and showLoad
 * runs. addLoad arms a spinner that showLoad puts in place of the text, and removeLoad undoes it.
 * mCurrentShrink and mCurrentDim carry the last animated values, so each new animation starts
 * where the previous one stopped. Margins and size captured by initialize must exist before
 * scaling.
 */
package com.brinetia.brinetia.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.getLoadSpinner
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.ContextlessCallback
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * Base class for buttons that shrink and dim while pressed and can show a loading spinner.
 */
open class ShrinkableBrinetiaButton(
    context: Context, attrs: AttributeSet?
) : BrinetiaBoldTextView(context, attrs), Shrinkable {
    /**
     * Told 1 when the spinner appears in showLoad and 0 when removeLoad takes it away.
     */
    var callback: ContextlessCallback? = null
    /**
     * Set by addLoad and addLoadDisableOnTest, cleared by onPause; while true, the wrapped click
     * listener swallows clicks.
     */
    private var mWaiting = false

    //some default spinner stuff
    private var spinDrawable: Drawable = getLoadSpinner(context, R.attr.drawableBackgroundBlack, 30)
    /**
     * Color and size of the current spinDrawable, kept so setSpinner can skip rebuilding it when
     * nothing changes.
     */
    private var spinColor = R.attr.drawableBackgroundBlack
    private var spinSize = 30
    /**
     * A pending request that the next showLoad consumes, so the spinner appears only after a
     * restore animation ends or an explicit showLoad call.
     */
    protected var mAddLoad = false
    /**
     * Zero means use the default margin of MARGINS times density; setSpinnerMargins stores pixel
     * values here.
     */
    private var mSpinTop = 0f
    private var mSpinBottom = 0f
    protected val mSpinAnimation: Animation
    protected val mSpinView: ImageView

    /**
     * Keeps a list of touch listeners so that we know what to do with touch events
     */
    private val mOnTouchListeners: MutableList<OnTouchListener> = ArrayList()

    /**
     * A reference to this image view so that we can set it as an image or remove a reference to it
     */
    private var mImageView: ImageView

    //handles and animates the shrinking and dimming
    private val mHandler = Handler()
    private var mShrinker: ValueAnimator

    //keep a current reference so that we can animate smoothly
    private var mCurrentShrink = 1f

    //handles and animates the shrinking and dimming
    private var mDimmer: ValueAnimator

    //keep a current refrence so that we can animate smoothly
    private var mCurrentDim = 1f

    //needed to scale the button down by the right amount
    private var mOriginalWidth = 0
    private var mOriginalHeight = 0
    private var mOriginalLeftMargin = 0
    private var mOriginalRightMargin = 0
    private var mOriginalTopMargin = 0
    private var mOriginalBottomMargin = 0

    /**
     * The text shown on this button, restored after loading ends
     */
    var mainString = ""
        set(value) {
            field = value
            text = value
        }

    /**
     * Brightness comes from mapping percentage linearly, with 1 giving 255 (no tint) and 0.97
     * giving round(255 * 0.03 / 0.06) = 128, so a fully pressed button shows at about half
     * brightness.
     */
    internal fun dimView(percentage: Float) {
        mCurrentDim = percentage

        //map percentage [0-1] to [1.94, 2] Interval. Multiply the color by these two values to get the view to turn gray (conveniently)
        val greenInterp = Math.round(255 * (percentage + 1 - 1.94f) / (2 - 1.94f))
        val c = Color.argb(255, greenInterp, greenInterp, greenInterp)

        val filter = PorterDuffColorFilter(c, PorterDuff.Mode.MULTIPLY)
        mImageView.colorFilter = filter
    }

    /**
     * Same as forceCancel, except the restore animation ends with performClick.
     */
    private fun forceCancelWithClick() {
        mHandler.removeCallbacksAndMessages(null)
        mHandler.post(shrinkAnimationFactory(FULL_SIZE, true, true, true))
    }

    /**
     * The size shrink is offset by extra margins, half of the lost size on each side, so the view
     * stays centered: a 200 px width at 0.97 becomes 194 and both horizontal margins grow by 3.
     */
    internal fun scaleView(percentage: Float) {
        mCurrentShrink = percentage
        val params = layoutParams
        params.width = (mOriginalWidth * percentage).toInt()
        params.height = (mOriginalHeight * percentage).toInt()

        val screenWidth = mOriginalWidth - params.width
        val screenHeight = mOriginalHeight - params.height

        if (params is ViewGroup.MarginLayoutParams) {
            params.leftMargin = mOriginalLeftMargin + screenWidth / 2
            params.rightMargin = mOriginalRightMargin + screenWidth / 2
            params.topMargin = mOriginalTopMargin + screenHeight / 2
            params.bottomMargin = mOriginalBottomMargin + screenHeight / 2
        }

        layoutParams = params
    }

    /**
     * Uses the measured size, so it gives zeros if called before layout; scaleView and the spinner
     * sizing depend on these values.
     */
    private fun setOriginalProperties() {
        val params = layoutParams

        mOriginalWidth = measuredWidth
        mOriginalHeight = measuredHeight

        if (params is ViewGroup.MarginLayoutParams) {
            mOriginalLeftMargin = params.leftMargin
            mOriginalRightMargin = params.rightMargin
            mOriginalTopMargin = params.topMargin
            mOriginalBottomMargin = params.bottomMargin
        }
    }

    /**
     * A color of 0 or a size of 0 or less keeps the previous value, but the drawable is still
     * rebuilt unless both arguments match the current ones.
     */
    private fun setSpinner(@AttrRes color: Int, size: Int) {
        if (spinColor == color && spinSize == size) {
            return
        }
        if (color != 0) {
            spinColor = color
        }
        if (size > 0) {
            spinSize = size
        }
        spinDrawable = getLoadSpinner(context, spinColor, spinSize)
    }

    /**
     * Builds the work posted to mHandler: both animators run from their current values to end over
     * SHRINK_TIME. Only an animation to FULL_SIZE gets an end listener that restores the real
     * button.
     */
    private fun shrinkAnimationFactory(
        end: Float,
        shrink: Boolean,
        dim: Boolean,
        withClick: Boolean
    ): Runnable {
        return object : Runnable {
            override fun run() {
                // Listeners are removed before cancel, so cancelling an unfinished restore does
                // not fire its end listener, which would click or show the spinner.
                mShrinker.removeAllListeners()
                mShrinker.cancel()
                mShrinker = ValueAnimator.ofFloat(mCurrentShrink, end)
                mShrinker.duration = SHRINK_TIME
                mShrinker.repeatCount = 0
                mShrinker.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator: ValueAnimator ->
                    scaleView(
                        valueAnimator.animatedValue as Float
                    )
                })

                // The button turns visible only once the snapshot has grown back, so the swap from
                // snapshot to real view happens at full size.
                if (end == FULL_SIZE) {
                    mShrinker.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            visibility = VISIBLE

                            ImageHelper.recycleBitmap(mImageView.drawable as? BitmapDrawable)

                            mImageView.setImageDrawable(null)
                            destroyDrawingCache()

                            if (withClick) {
                                performClick()
                            }

                            showLoad()
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }

                // The dimmer has only an update listener, so a plain cancel is enough to stop it.
                mDimmer.cancel()
                mDimmer = ValueAnimator.ofFloat(mCurrentDim, end)
                mDimmer.duration = SHRINK_TIME
                mDimmer.repeatCount = 0
                mDimmer.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator: ValueAnimator ->
                    dimView(
                        valueAnimator.animatedValue as Float
                    )
                })

                if (shrink) mShrinker.start()
                if (dim) mDimmer.start()
            }
        }
    }

    /**
     * Defers the spinner to the end of the next restore animation via showLoad.
     */
    fun addLoad() {
        mWaiting = true
        mAddLoad = true
    }

    /**
     * Under tests the button still ignores clicks while waiting, but no spinner is ever armed.
     */
    fun addLoadDisableOnTest() {
        mWaiting = true
        if (!CommunicationManager.isRunningTest()) {
            mAddLoad = true
        }
    }

    /**
     * Dropping queued runnables first stops a pending shrink from running after this restore.
     */
    override fun forceCancel() {
        mHandler.removeCallbacksAndMessages(null)
        mHandler.post(shrinkAnimationFactory(FULL_SIZE, true, true, false))
    }

    /**
     * Must run after the button is measured; onTouchEvent calls it on the first press if
     * mOriginalWidth is still 0.
     */
    fun initialize() {
        setOriginalProperties()
        initizializeSpinView()
    }

    /**
     * Adds the spinner to the button's parent once, then sizes it as a square that fits the button
     * height less its margins: with density 3 and default margins of 30 px, a 150 px button gives
     * a 90 px square.
     */
    open fun initizializeSpinView() {
        if (mSpinView.parent == null) {
            (parent as? ViewGroup)?.addView(mSpinView)
        }

        //Set image view layout params (if needed)
        val topMargin = if (mSpinTop == 0f) (MARGINS * ScreenUtils.getDensity(context)).toInt() else mSpinTop.toInt()
        val bottomMargin = if (mSpinBottom == 0f) (MARGINS * ScreenUtils.getDensity(context)).toInt() else mSpinBottom.toInt()

        val imageParams: ViewGroup.LayoutParams? = mSpinView.layoutParams

        //set the height to be the button height minus the margins
        imageParams?.height = mOriginalHeight - topMargin - bottomMargin
        //width = size as well
        imageParams?.width = imageParams?.height ?: 0

        // In a RelativeLayout the spinner is pinned to the button's top-left and shifted right by
        // half the spare width; in a ConstraintLayout it is constrained to all four edges of the
        // button.
        when (imageParams) {
            is RelativeLayout.LayoutParams -> {
                //align with the button and center horizontally over it
                imageParams.addRule(RelativeLayout.ALIGN_TOP, id)
                imageParams.addRule(RelativeLayout.ALIGN_LEFT, id)
                imageParams.leftMargin = (mOriginalWidth - imageParams.width) / 2
            }
            is ConstraintLayout.LayoutParams -> {
                imageParams.topToTop = id
                imageParams.bottomToBottom = id
                imageParams.leftToLeft = id
                imageParams.rightToRight = id
            }
        }

        if (imageParams is ViewGroup.MarginLayoutParams) {
            imageParams.bottomMargin = bottomMargin
            imageParams.topMargin = topMargin
        }

        imageParams?.let {
            mSpinView.layoutParams = it
        }
    }

    val isWaiting: Boolean
        get() = mWaiting

    fun onPause() {
        mWaiting = false
    }

    /**
     * Returning false while disabled or unclickable leaves the event unconsumed, and showLoad
     * makes the button unclickable so a loading button ignores touches. Every other event returns
     * true so that later UP and CANCEL events are delivered.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled || !isClickable) {
            // Disabled, do not respond
            return false
        }

        // Extra listeners see every event before the press effect is handled, and their results
        // are not used.
        for (listener in mOnTouchListeners) {
            listener.onTouch(this, event)
        }

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (mOriginalWidth == 0) {
                    //as a fallback
                    initialize()
                }

                //add a new image view if we haven't yet
                if (mImageView.parent == null) {
                    (parent as ViewGroup).addView(mImageView)
                    mImageView.layoutParams = layoutParams
                    mImageView.isClickable = false
                    mImageView.isFocusable = false
                }

                // INVISIBLE rather than GONE keeps the button's layout space while the snapshot is
                // shown.
                visibility = INVISIBLE

                // A failed snapshot leaves the image view without a new drawable, but the shrink
                // still runs.
                try {
                    buildDrawingCache()

                    mImageView.setImageDrawable(
                        SafeBitmapDrawable(
                            resources,
                            drawingCache
                        )
                    )
                } catch (ignored: IllegalStateException) {
                }

                mHandler.post(shrinkAnimationFactory(finalScale, true, true, false))
            }
            MotionEvent.ACTION_CANCEL -> {
                forceCancel()
            }
            MotionEvent.ACTION_UP -> {
                // When isInside reports that the release fell within the button, the click is
                // performed only after the restore animation ends.
                if (isInside(this, event!!)) {
                    forceCancelWithClick()
                } else {
                    forceCancel()
                }
            }
        }

        return true
    }

    /**
     * Reverses showLoad and clears the pending request and the waiting flag. The restore animation
     * runs only once original sizes have been captured.
     */
    open fun removeLoad(activateButton: Boolean) {
        mAddLoad = false

        //only animate IF it has been animated previously
        if (mOriginalHeight > 0) {
            forceCancel()
        }

        onPause()

        text = mainString
        mSpinAnimation.cancel()
        mSpinView.clearAnimation()
        mSpinView.setImageDrawable(null)

        callback?.onSuccess(0)

        if (activateButton) {
            isClickable = true
        }
    }

    /**
     * Under tests this does nothing, so waiting and any pending load stay as they are.
     */
    fun removeLoadDisableOnTest(activateButton: Boolean) {
        if (!CommunicationManager.isRunningTest()) {
            removeLoad(activateButton)
        }
    }

    /**
     * Every listener is wrapped, including clicks from performClick at the end of a restore, so
     * clicks are dropped while waiting.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener {
            if (!mWaiting && listener != null) {
                listener.onClick(it)
            }
        }
    }

    fun setSpinnerColor(@AttrRes color: Int) {
        setSpinner(color, spinSize)
    }

    /**
     * Stores pixel margins as the default MARGINS in dp plus the extra pixels; they are read only
     * when initizializeSpinView next runs.
     */
    fun setSpinnerMargins(top: Int, bottom: Int) {
        mSpinTop = MARGINS * ScreenUtils.getDensity(context) + top
        mSpinBottom = MARGINS * ScreenUtils.getDensity(context) + bottom
    }

    fun setSpinnerSize(size: Int) {
        setSpinner(spinColor, size)
    }

    /**
     * Runs only if a load was armed, and consumes that request. It blanks the text, which
     * mainString restores later, and starts the spinner.
     */
    fun showLoad() {
        if (!mAddLoad) {
            return
        }

        mAddLoad = false

        text = ""
        mSpinView.setImageDrawable(spinDrawable)

        //start the animation
        mSpinView.startAnimation(mSpinAnimation)
        isClickable = false

        callback?.onSuccess(1)
    }

    companion object {
        /**
         * The amount of time it takes the button being pressed to shrink/expand
         */
        const val SHRINK_TIME: Long = 100

        /**
         * The percentage in which the view is being scaled to
         */
        const val finalScale = .97f

        /**
         * A constant for both dimming and shrinking, denoting what size/dimming the view must
         * be to be "full size"
         */
        const val FULL_SIZE = 1f
        /**
         * Default spinner margin in dp, multiplied by screen density wherever it is used.
         */
        internal var MARGINS = 10f

        const val OFF = 0
        const val ON = 1
    }

    init {
        // These placeholder animators let the first shrink runnable cancel something before it
        // builds real ones.
        mShrinker = ValueAnimator.ofFloat(0f, FULL_SIZE)
        mDimmer = ValueAnimator.ofFloat(0f, FULL_SIZE)

        mImageView = ImageView(context)

        mSpinAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate)
        // One full rotation per second at a constant speed, as loaded from the rotate animation
        // resource.
        mSpinAnimation.duration = 1000
        mSpinAnimation.interpolator = LinearInterpolator()

        //spinner view shown while loading
        mSpinView = ImageView(context)
        mSpinView.scaleType = ImageView.ScaleType.CENTER_CROP
    }
}
