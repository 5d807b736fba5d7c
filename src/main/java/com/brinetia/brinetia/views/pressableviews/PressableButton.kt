/*
 * A ConstraintLayout button that draws a raised top layer over a darker bottom layer and animates
 * the top layer's top margin so it looks pushed down while touched and back up on release.
 * onTouchEvent posts Runnables built by shrinkAnimationFactory onto a Handler, and each Runnable
 * cancels the running animator and starts a new one from the current fraction, which drives
 * pressView. The press distance mTopMargin is computed from the measured height on the first touch
 * that finds it unset. A release that was not cancelled or dragged off calls performClick and then
 * showLoad, which swaps text and image for a rotating spinner only if addLoad armed it; removeLoad
 * restores them.
 */
package com.brinetia.brinetia.views.pressableviews

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.imageutils.getLoadSpinner
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * Pressable Button are buttons that simulate an animation
 * that looks like a push.
 */

open class PressableButton(context: Context, attributeSet: AttributeSet?) : ConstraintLayout(context, attributeSet) {

  //color for load spinner
  @AttrRes private var mSpinColor = R.attr.drawableBackgroundBlack

  //size for load spinner
  private var mSpinSize = 24

  //load spinners
  private var mSpinDrawable = getLoadSpinner(context, mSpinColor, mSpinSize)
  /**
   * Rotation applied to mSpinView while loading; init gives it a 1000 ms duration with a linear
   * interpolator so it spins at a steady speed.
   */
  private val mSpinAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate)
  /**
   * Square spinner view centred in the top view; it only gets a drawable in showLoad, and
   * removeLoad clears it again.
   */
  private val mSpinView = ImageView(context)

  // components
  private val mTopView = ConstraintLayout(context)
  /**
   * The bottom layer stays still under the moving top view (mTopView), which holds the spinner,
   * text and image.
   */
  private val mBottomView = View(context)
  private val mTextView = BrinetiaBoldTextView(context)
  
  private val mImageView = ImageView(context)
  /**
   * Last id passed to setImage; removeLoad passes it back to setImage to restore the image that
   * showLoad hid, and values of 0 or below hide the image.
   */
  private var mImageId = 0
  /**
   * In dp; setImageMargin changes only later setImage calls, because init has already applied the
   * margin at construction.
   */
  private var imageMargin = IMAGE_MARGIN_DP
  fun setImageMargin(margin: Float) { imageMargin = margin }

  //state
  private var mIgnore: Boolean = false
  /**
   * mIgnore marks the current gesture as finished (up, cancel or dragged off) so later events of
   * that gesture neither animate nor click again; mMovedOff records the drag-off case.
   */
  private var mMovedOff: Boolean = false
  /**
   * mAddLoad arms the spinner for the next completed click and is consumed by showLoad; mWaiting
   * is only reported through isWaiting and cleared by onPause.
   */
  private var mAddLoad = false
  private var mWaiting = false
  /**
   * Press travel in pixels, 0 until initialize runs; e.g. a measured height of 80 px gives 80 * (1
   * - 0.875) = 10 px.
   */
  private var mTopMargin = 0F
  /**
   * Screen position recorded on ACTION_DOWN, in the same coordinate space as MotionEvent
   * rawX/rawY.
   */
  private var mTopX = 0
  private var mTopY = 0
  /**
   * Called from onAnimationEnd of each press and release animator.
   */
  private var animationEndListener: (() -> Unit)? = null
  fun setAnimationEndListener(listener: (() -> Unit)?) { animationEndListener = listener }

  //values
  private val mHandler = Handler()
  /**
   * Current press fraction, 0 = up and 1 = fully down; new animators start from it, so a release
   * in mid-press reverses from where the view is.
   */
  internal var mCurrentPress = START_POSITION
  /**
   * Holds the animator that last started, so the next shrinkAnimationFactory run can cancel it
   * first.
   */
  internal var mPresser = ValueAnimator.ofFloat(START_POSITION, FINAL_POSITION)

  /**
   * Text restored after loading; an empty value also removes the image's end margin in setImage.
   */
  private var mMainString : CharSequence = ""

  // store the on-screen position of the view for bounds checks
  private fun calculateTopCoordinates() {
    var location = IntArray(2)
    // Fills the array with [x, y] in screen pixels.
    this.getLocationOnScreen(location)

    mTopX = location[0]
    mTopY = location[1]
  }

  /**
   * Use it to force the view to go back to its place
   */
  private fun forceCancel() {
    // Drops every callback queued on this handler, including a pending press animation, so the
    // release is the only animation left to run.
    mHandler.removeCallbacksAndMessages(null)
    mHandler.post(shrinkAnimationFactory(START_POSITION, false))
  }

  private fun forceCancelWithClick() {
    mHandler.removeCallbacksAndMessages(null)
    // Same as forceCancel, but performClick and showLoad run only after the release animation
    // finishes.
    mHandler.post(shrinkAnimationFactory(START_POSITION, true))
  }

  /**
   * Checks whether the raw coordinates fall outside the view's on-screen bounds.
   */
  private fun outsideBounds(rx: Float, ry: Float): Boolean {
    // Edges are inclusive: with mTopX = 100 and width 200, rawX 300 is inside and 301 is outside.
    return (
            rx < mTopX || rx > mTopX + measuredWidth
                    || ry < mTopY || ry > mTopY + measuredHeight
            )
  }

  /**
   * Change the position based on the [fraction].
   * 0    means stay at the same position,
   * 1    goes all the way down
   * 0.5f goes to the middle position
   */
  internal fun pressView(fraction: Float) {
    // Stored so the next animator starts here.
    mCurrentPress = fraction

    // If the params are not ConstraintLayout params the cast yields null and the margin is left
    // unchanged.
    val layoutParams = mTopView.layoutParams as? ConstraintLayout.LayoutParams

    layoutParams?.let {
      // Fraction scales the travel: 10 px at 0.5 gives 5 px; toInt truncates.
      it.topMargin = (mTopMargin * fraction).toInt()
    }

    // Reassigning the params makes the view lay out again with the new margin.
    mTopView.layoutParams = layoutParams
  }

  /**
   * Base method for setting the load spinner color and size.
   */
  private fun setSpinner(@AttrRes color: Int, size: Int) {
    // Nothing changed, so the drawable is not rebuilt.
    if(mSpinColor == color
      && mSpinSize == size) return

    // A colour of 0 or a size of 0 or less keeps the old value.
    if(color != 0) {
      mSpinColor = color
    }

    if(size > 0) {
      mSpinSize = size
    }

    // The new drawable reaches mSpinView only at the next showLoad.
    mSpinDrawable = getLoadSpinner(
      context,
      mSpinColor,
      mSpinSize)
  }

  /**
   * Creates a new animation and its listener for pressView().
   * It's a factory that will change the position to the end position.
   */
  private fun shrinkAnimationFactory(end: Float, withClick: Boolean): Runnable =
    object : Runnable {
      override fun run() {
        // Cancels the previous animator so only one of them drives pressView at a time.
        mPresser.cancel()
        // Starts from mCurrentPress, so the 50 ms duration covers only the remaining distance.
        val animation = ValueAnimator.ofFloat(mCurrentPress, end).apply {
          duration = PRESS_TIME
          repeatCount = 0
        }

        animation.addUpdateListener {
          pressView(it.animatedValue as Float)
        }

        animation.start()
        mPresser = animation
        mPresser.addListener(object : Animator.AnimatorListener {
          override fun onAnimationCancel(animation: Animator?) {}
          override fun onAnimationRepeat(animation: Animator?) {}
          override fun onAnimationStart(animation: Animator?) {}
          override fun onAnimationEnd(animation: Animator?) {
            animationEndListener?.invoke()
            // Only a release that has a click attached clicks; showLoad comes after performClick
            // so a click handler that calls addLoad gets the spinner straight away.
            if(end == START_POSITION
              && withClick) {
              performClick()
              showLoad()
            }
          }
        })
      }
    }

    /**
     * Add visual spinner representing waiting.
     */
    fun addLoad() {
      // The spinner does not appear here; it appears on the next click that completes.
      mWaiting = true
      mAddLoad = true
    }

    /**
     * Add visual spinner representing waiting only if it is not running a Test
     */
    fun addLoadDisableOnTest() {
      // The button still reports waiting, but in tests the spinner is never armed.
      mWaiting = true
      if(!CommunicationManager.isRunningTest()) {
        mAddLoad = true
      }
    }

    /**
     * Final, so the addView calls made in init during construction cannot dispatch to a subclass
     * override.
     */
    final override fun addView(child: View?) {
      super.addView(child)
    }

    /**
     * Lock the view and show the disabled background.
     */
    fun disable() {
      // With isClickable false, onTouchEvent returns false and no press animation runs; removing
      // the bottom background drops the raised edge.
      this.isClickable = false
      this.mTopView.background = context.createDrawable(R.attr.rounded_button_disabled)
      this.mBottomView.background = null
      invalidate()
    }

    /**
     * Reset the colors and make the view clickable
     */
    fun enable() {
      this.isClickable = true
      // Restores the default drawables, replacing any set from XML or through
      // setTopDrawable/setBottomDrawable.
      this.mTopView.background = context.createDrawable(R.attr.rounded_button)
      this.mBottomView.background = context.createDrawable(R.attr.rounded_button_dark)
      invalidate()
    }

    /**
     * Fix the top view to the current measured size.
     */
    fun fixSize() {
      var layoutParams = mTopView.layoutParams as? ConstraintLayout.LayoutParams

      layoutParams?.let {
        it.width = measuredWidth
        // The top view takes 87.5% of the height, e.g. 80 px gives 70 px.
        it.height = (measuredHeight * TOP_PERCENTAGE).toInt()
      }

      mTopView.layoutParams = layoutParams
    }

    /**
     * Calculate the press distance once, from the measured height.
     */
    fun initialize() {
      // Runs on every touch but computes only while the margin is 0; if the view has not been
      // measured yet it stays 0 and is retried on the next touch.
      if(mTopMargin == 0F) {
        mTopMargin = measuredHeight * (1 - TOP_PERCENTAGE)
      }
    }

    /**
     * Flag sent from view to parent to visually represent that it is waiting
     * on action.
     */
    fun isWaiting() = mWaiting
    /**
     * JvmName keeps the property getter from clashing with the isWaiting() function on the JVM.
     */
    val isWaiting: Boolean @JvmName("isWaitingValue") get() = mWaiting

    /**
     * Takes every touch from the children so the button handles the whole gesture itself.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
      return true
    }

    fun onPause() {
      mWaiting = false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
      // When disabled or loading (showLoad clears isClickable) the event is not consumed and no
      // press runs.
      if(!isEnabled || !isClickable)
        return false
      
      initialize()

      when (event?.action) {
        // A new gesture resets the flags and reads the screen position again, because the view may
        // have moved since the last touch.
        MotionEvent.ACTION_DOWN -> {
          mIgnore = false
          calculateTopCoordinates()

          mMovedOff = false
          mHandler.post(shrinkAnimationFactory(FINAL_POSITION, false))
        }

        MotionEvent.ACTION_UP -> {
          // Only the first end event of a gesture releases the button with a click.
          if(!mIgnore) {
            mIgnore = true
            forceCancelWithClick()
          }
        }

        MotionEvent.ACTION_CANCEL -> {
          if(mIgnore) {
            return true
          }
          mIgnore = true
          forceCancel()
        }

        // A move inside the bounds, or after the gesture has ended, is left unconsumed; the first
        // move outside releases the press without a click, and the later UP is ignored through
        // mIgnore.
        MotionEvent.ACTION_MOVE -> {
          // automatically stop the press if it goes out of the parent
          // this event won't be called twice
          if(!outsideBounds(event.rawX, event.rawY)
            || mMovedOff
            || mIgnore) return false

          mIgnore = true
          mMovedOff = true
          forceCancel()
        }
      }
      return true
    }

    /**
     * Remove visual load indication (spinner) and
     * make clickable again.
     */
    fun removeLoad(activateButton: Boolean) {
      // Runs on the handler's thread, after any Runnables already queued there.
      mHandler.post(
        object : Runnable {
          override fun run() {
            mAddLoad = false
            // Animates back only once initialize has computed a travel distance.
            if(mTopMargin > 0) {
              forceCancel()
            }
            onPause()
            mTextView.text = mMainString
            setImage(mImageId)
            mSpinAnimation.cancel()
            mSpinView.clearAnimation()
            mSpinView.setImageDrawable(null)
            // Without activateButton the button stays unclickable after showLoad.
            if(activateButton) {
              this@PressableButton.isClickable = true
            }
          }
        })
    }

  fun removeLoadDisableOnTest(activateButton: Boolean) {
    if(!CommunicationManager.isRunningTest()) {
      removeLoad(activateButton)
    }
  }

    /**
     * An id of 0 is ignored; the id is resolved through createDrawable, like the defaults.
     */
    fun setBottomDrawable(@AttrRes @DrawableRes id: Int) {
      if(id != 0) {
        mBottomView.background = context.createDrawable(id)
      }
    }

    fun setBottomDrawable(drawable: Drawable?) {
      // Null removes the background.
      mBottomView.background = drawable
    }
  /**
   * Add image according to id
   */
    fun setImage(id: Int) {
      mImageId = id
      // The image goes in as the image drawable, whereas an XML image in init is set as the
      // background; with no main text the margin is 0 so a lone icon stays centred.
      if(id > 0) {
        val layoutParams = mImageView.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.let { it.setMarginEnd(if(mMainString.isEmpty()) {
          0
        } else {
          ScreenUtils.getPixels(context, imageMargin)
        }) }
        mImageView.layoutParams = layoutParams
        mImageView.setImageDrawable(context.createDrawable(id))
        mImageView.visibility = View.VISIBLE
      } else {
        mImageView.visibility = View.GONE
      }
    }

    /**
     * Assign a size to the image
     */
    fun setImageSize(sizeDp: Int) {
      // Square: the height copies the width in pixels.
      val layoutParams = mImageView.layoutParams as? ConstraintLayout.LayoutParams
      layoutParams?.let {
        it.width = ScreenUtils.getPixels(context, sizeDp.toFloat())
        it.height = it.width
      }
      mImageView.layoutParams = layoutParams
    }

    fun setMainCharSequence(charSequence: CharSequence) {
      // Unlike setMainString, mMainString is not updated, so removeLoad restores the older text.
      mTextView.text = charSequence
    }

    /**
     * Main TextView string
     */
    fun setMainString(text: CharSequence) {
      mMainString = text
      mTextView.text = text
    }
    /**
     * JvmName keeps these accessors from clashing with setMainString on the JVM.
     */
    var mainString: CharSequence
      @JvmName("getMainStringValue") get() = mMainString
      @JvmName("setMainStringValue") set(value) = setMainString(value)

    /**
     * Change the color of the spinner
     */
    fun setSpinnerColor(@AttrRes color: Int) {
      // Passes the current size so that only the colour changes.
      setSpinner(color, mSpinSize)
    }

    /**
     * Change the size of the spinner
     */
    fun setSpinnerSize(size: Int) {
      // Passes the current colour so that only the size changes.
      setSpinner(mSpinColor, size)
    }

    /**
     * Change color of the text for [color] int
     */
    fun setTextColor(@ColorInt color: Int) {
      mTextView.setTextColor(color)
    }

    fun setTopDrawable(@AttrRes @DrawableRes id: Int) {
      if(id != 0) {
        mTopView.background = context.createDrawable(id)
      }
    }

    fun setTopDrawable(drawable: Drawable?) {
      mTopView.background = drawable
    }

    /**
     * Runs once per addLoad; it stays unclickable until removeLoad(true).
     */
    fun showLoad() {
      //ignore if this is called twice
      if(mAddLoad) {
        mAddLoad = false
        mTextView.text = ""
        mImageView.visibility = View.GONE
        this@PressableButton.mSpinView.setImageDrawable(mSpinDrawable)
        this@PressableButton.mSpinView.startAnimation(mSpinAnimation)
        this@PressableButton.isClickable = false
      }
    }

  /**
   * At rest the top view covers 0 to 87.5% of the height and the bottom view 15% to 100%, so a
   * 12.5% strip of the bottom shows; pressing moves the top down by exactly that strip.
   */
  companion object {
    private const val FINAL_POSITION = 1F
    private const val START_POSITION = 0F
    private const val PRESS_TIME = 50L
      //Height of the component with respect to the parent.
    private const val TOP_PERCENTAGE = 0.875F
      //size in dp for the text. It can be manually overriden.
    private const val TEXT_SIZE_DP = 17F
      //size in dp for the image. It can be manually overriden.
    private const val IMAGE_SIZE_DP = 16F
      //margins after image.
    private const val IMAGE_MARGIN_DP = 5F

    //size of the bottom of the view
    private const val BOTTOM_PERCENTAGE = 0.85F

    private const val MARGINS_DP = 10F
  }

  init {
    val duration = 1000L
    mSpinAnimation.duration = duration
    mSpinAnimation.interpolator = LinearInterpolator()
    mSpinView.scaleType = ImageView.ScaleType.CENTER_CROP
    // ConstraintLayout hands its children ConstraintLayout params by default, which is why the
    // casts below succeed.
    addView(mBottomView)
    addView(mTopView)
    mTopView.addView(mSpinView)
    mTopView.addView(mTextView)
    mTopView.addView(mImageView)
    var innerText = ""
    var padding = 0
    var textSize = ScreenUtils.getPixels(context, TEXT_SIZE_DP)
    var textColor : ColorStateList? = null
    var topDrawable : Drawable? = null
    var downDrawable: Drawable? = null
    var imageDrawable: Drawable? = null
    // indices into R.styleable.PressableButton
    context.theme.obtainStyledAttributes(
          attributeSet,
          R.styleable.PressableButton,
          0, 0).apply {
      try {
        innerText = getString(2) ?: ""
        padding = getDimensionPixelSize(4, 0)
        // Falls back to 17 dp in pixels when the attribute is missing.
        textSize = getDimensionPixelSize(5, ScreenUtils.getPixels(context, TEXT_SIZE_DP))
        textColor = getColorStateList(3)
        topDrawable = getDrawable(6)
        downDrawable = getDrawable(0)
        imageDrawable = getDrawable(1)
      } finally {
        recycle()
      }
    }
    setMainString(innerText)
    // Generated ids let the image and text constrain to each other.
    mTextView.id = generateViewId()
    mTextView.gravity = Gravity.CENTER
    mTextView.ellipsize = TextUtils.TruncateAt.END
    mTextView.maxLines = 1
    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

    // Colour from XML, otherwise the theme's colorButtonText.
    textColor?.let {
      mTextView.setTextColor(it)
    } ?: kotlin.run {
      mTextView.setTextColor(context.getAttrColor(R.attr.colorButtonText))
    }

    mTopView.id = generateViewId()

    // With padding, the top view wraps its content plus padding (width below) instead of filling
    // the constraints.
    if(padding > 0) {
      mTopView.setPaddingRelative(padding,0,padding,0)
    }

    mImageView.apply {
      id = generateViewId()
      // An XML image makes the image view visible; without one it is gone.
      imageDrawable?.let {
        background = it
      } ?: kotlin.run {
        visibility = View.GONE
      }
    }

    mTopView.background = topDrawable ?: context.createDrawable(R.attr.rounded_button)
    mBottomView.background = downDrawable ?: context.createDrawable(R.attr.rounded_button_dark)

    var layoutParams = mTopView.layoutParams as? ConstraintLayout.LayoutParams
    layoutParams?.let {
      it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
      it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      it.matchConstraintPercentHeight = TOP_PERCENTAGE
      // A height of 0 means match constraint, which gives 87.5% of the parent through the percent
      // above.
      it.height = 0
      it.width = if(padding > 0) {
        ViewGroup.LayoutParams.WRAP_CONTENT
      } else {
        0
      }
    }

    var bottomLayoutParams = mBottomView.layoutParams as? ConstraintLayout.LayoutParams
    bottomLayoutParams?.let {
      it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
      it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
      it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      it.matchConstraintPercentHeight = BOTTOM_PERCENTAGE
      it.height = 0
      it.width = 0
    }

    var textLP = mTextView.layoutParams as? ConstraintLayout.LayoutParams

    textLP?.let {
      it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
      it.startToEnd = mImageView.id
      it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
      it.height = 0
      it.width = ViewGroup.LayoutParams.WRAP_CONTENT
      // Keeps the wrapped text within its constraints so the single-line ellipsis takes effect.
      it.constrainedWidth = true
    }

    var imageLP = mImageView.layoutParams as? ConstraintLayout.LayoutParams

    imageLP?.let {
      it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      it.endToStart = mTextView.id
      it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
      it.height = ScreenUtils.getPixels(context, IMAGE_SIZE_DP)
      it.width = ScreenUtils.getPixels(context, IMAGE_SIZE_DP)

      // Image and text point at each other, forming a chain; packed keeps the pair centred as a
      // group.
      it.horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED
      it.setMarginEnd(
        if(innerText.isEmpty()) {
          0
        }
        else {
          ScreenUtils.getPixels(this.context, imageMargin)
        }
      )
    }

    var spinLP = mSpinView.layoutParams as? ConstraintLayout.LayoutParams

    spinLP?.let {
      // The spinner fills the top view's height minus 10 dp top and bottom, kept square by the 1:1
      // ratio.
      val margins = ScreenUtils.getPixels(context, MARGINS_DP)
      it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
      it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
      it.topMargin = margins
      it.bottomMargin = margins
      it.height = 0
      it.width = 0
      it.dimensionRatio = "1:1"
    }

    // Reassigning applies the edited params and makes the views lay out again.
    mTopView.layoutParams = layoutParams
    mBottomView.layoutParams = bottomLayoutParams
    mSpinView.layoutParams = spinLP
    mTextView.layoutParams = textLP
    mImageView.layoutParams = imageLP
  }
}
