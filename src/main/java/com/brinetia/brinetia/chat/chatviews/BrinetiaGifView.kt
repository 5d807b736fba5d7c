/*
 * Shows a GIF inside a ConstraintLayout and resizes this view to the GIF's aspect ratio, capped by
 * a maximum height and by the width the view had when first laid out. showGif loads a GIF and
 * registers a callback that passes the loaded image size to addGif. addGif computes the new width
 * and height, applies them to this view's own layout params and shows four rotated corner images.
 * removeGif undoes that sizing and hides the corners. The corner color and height cap come from
 * XML attributes or fall back to defaults.
 */
package com.brinetia.brinetia.chat.chatviews

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnNextLayout
import com.facebook.imagepipeline.image.ImageInfo
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.views.GifView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.utils.ScreenUtils

class BrinetiaGifView: ConstraintLayout {

  private val mGifView: GifView
  private val mTopLeft: ImageView
  private val mTopRight: ImageView
  private val mBottomLeft: ImageView
  private val mBottomRight: ImageView

  /**
   * Size of the last image applied by addGif; when a new image has the same size, resizing is
   * skipped, and removeGif sets both to 0.
   */
  private var mGifHeight = 0
  private var mGifWidth = 0
  /**
   * Width cap captured once from the first measured width; removeGif does not reset it, so later
   * GIFs keep the same cap.
   */
  private var mDefaultGifWidth = 0
  private var mBackgroundColor = 0
  /**
   * Height cap in pixels, converted from DEFAULT_MAX_GIF_HEIGHT dp unless the mp_gifMaxHeight
   * attribute sets it.
   */
  private var mMaxGifHeight = 0
  /**
   * Id of the GIF last requested; showGif(Media?) compares against it to skip reloading the same
   * GIF.
   */
  private var mGifId: String = ""

  constructor(context: Context): super(context) {
    mGifView = GifView(context)
    mTopLeft = ImageView(context)
    mTopRight = ImageView(context)
    mBottomLeft = ImageView(context)
    mBottomRight = ImageView(context)

    addView(mGifView)
    addView(mTopLeft)
    addView(mTopRight)
    addView(mBottomLeft)
    addView(mBottomRight)
    // initializeLayout casts each child's layout params, so it must run after addView, which gives
    // each child default ConstraintLayout.LayoutParams.
    initializeLayout()
    mMaxGifHeight = ScreenUtils.getPixels(context,
      DEFAULT_MAX_GIF_HEIGHT
    )
  }
  constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
    mGifView = GifView(context)
    mTopLeft = ImageView(context)
    mTopRight = ImageView(context)
    mBottomLeft = ImageView(context)
    mBottomRight = ImageView(context)

    addView(mGifView)
    addView(mTopLeft)
    addView(mTopRight)
    addView(mBottomLeft)
    addView(mBottomRight)
    initializeLayout()
    getAttributes(attributeSet)
  }

  private fun getAttributes(attrs: AttributeSet) {
    val ta = context.theme.obtainStyledAttributes(
      attrs,
      R.styleable.BrinetiaGifView,
      0, 0
    )

    try {
      setCornerColor(ta.getColor(
        R.styleable.BrinetiaGifView_mp_gifCornerColor,
        0
      ))

      mMaxGifHeight = ta.getDimensionPixelSize(
        R.styleable.BrinetiaGifView_mp_gifMaxHeight,
        ScreenUtils.getPixels(context,
          DEFAULT_MAX_GIF_HEIGHT
        )
      )
    } finally {
      // Recycling in finally returns the TypedArray even if reading an attribute throws.
      ta.recycle()
    }
  }

  private fun initializeLayout() {
    mGifView.setImageResource(0)
    mTopLeft.visibility = View.GONE
    mTopRight.visibility = View.GONE
    mBottomLeft.visibility = View.GONE
    mBottomRight.visibility = View.GONE

    // A constraint id of 0 is ConstraintLayout's parent id, so each corner is pinned to its own
    // corner of this view; the other corners reuse the same drawable rotated 90, 180 or 270
    // degrees.
    with (mTopLeft.layoutParams as LayoutParams) {
      topToTop = 0
      startToStart = 0
      width = LayoutParams.WRAP_CONTENT
      height = LayoutParams.WRAP_CONTENT
      mTopLeft.layoutParams = this
    }

    mTopRight.rotation = 90f
    with (mTopRight.layoutParams as LayoutParams) {
      topToTop = 0
      endToEnd = 0
      width = LayoutParams.WRAP_CONTENT
      height = LayoutParams.WRAP_CONTENT
      mTopRight.layoutParams = this
    }

    mBottomLeft.rotation = 270f
    with (mBottomLeft.layoutParams as LayoutParams) {
      bottomToBottom = 0
      startToStart = 0
      width = LayoutParams.WRAP_CONTENT
      height = LayoutParams.WRAP_CONTENT
      mBottomLeft.layoutParams = this
    }

    mBottomRight.rotation = 180f
    with (mBottomRight.layoutParams as LayoutParams) {
      bottomToBottom = 0
      endToEnd = 0
      width = LayoutParams.WRAP_CONTENT
      height = LayoutParams.WRAP_CONTENT
      mBottomRight.layoutParams = this
    }

    with (mGifView.layoutParams as LayoutParams) {
      bottomToBottom = 0
      topToTop = 0
      endToEnd = 0
      startToStart = 0
      width = LayoutParams.MATCH_PARENT
      // A height of 0 means match-constraint, so with top and bottom pinned the GIF fills this
      // view's height.
      height = 0
      mGifView.layoutParams = this
    }
  }

  fun addGif(img: ImageInfo?) {
    // The first call captures the laid-out width as the width cap. If the view is not yet
    // measured, the GIF is sized after the next layout.
    if (mDefaultGifWidth == 0) {
      if (width == 0) {
        doOnNextLayout { addGif(img) }
        return
      }
      mDefaultGifWidth = width
    }

    // Example with a 600 px width cap and a 400 px height cap (ratio 1.5): a 200x200 GIF (ratio
    // 1.0) is below the cap ratio, so it gets height 400 and width 400; a 480x240 GIF (ratio 2.0)
    // gets width 600 and height 300.
    if (mGifHeight != img?.height || mGifWidth != img.width) {
      mGifHeight = img?.height ?: 1
      mGifWidth = img?.width ?: 0

      val maxMediaAspectRatio = mDefaultGifWidth.toFloat() / mMaxGifHeight
      val gifAspectRatio = mGifWidth.toFloat() / mGifHeight
      (layoutParams as LayoutParams).apply {
        width = if (gifAspectRatio < maxMediaAspectRatio) {
          (mMaxGifHeight * gifAspectRatio).toInt()
        } else mDefaultGifWidth

        height = if (gifAspectRatio < maxMediaAspectRatio) {
          mMaxGifHeight
        } else (mDefaultGifWidth / gifAspectRatio).toInt()

        // Clears any end constraint from the parent so the resized view is not anchored to the
        // parent's end.
        endToEnd = LayoutParams.UNSET
        layoutParams = this
      }

      mTopLeft.visibility = View.VISIBLE
      mTopRight.visibility = View.VISIBLE
      mBottomLeft.visibility = View.VISIBLE
      mBottomRight.visibility = View.VISIBLE
    }
  }

  fun removeGif() {
    // Clearing the id and size lets showGif and addGif show the same GIF again afterwards.
    mGifId = ""
    mGifHeight = 0
    mGifWidth = 0
    with (layoutParams as LayoutParams) {
      width = LayoutParams.MATCH_PARENT
      height = 0

      layoutParams = this
    }
    mGifView.setImageResource(0)
    mGifView.setMedia(null)
    mGifView.background = null
    mTopLeft.visibility = View.GONE
    mTopRight.visibility = View.GONE
    mBottomLeft.visibility = View.GONE
    mBottomRight.visibility = View.GONE
  }

  fun setCallback(callback: GifView.GifCallback) {
    // showGif installs its own callback, which replaces any callback set here.
    mGifView.setGifCallback(callback)
  }

  fun setCornerColor(color: Int) {
    mBackgroundColor = color
    mTopLeft.setImageDrawable(
      context.createTintedDrawable(
        R.drawable.corner_blank,
        mBackgroundColor
      )
    )
    mTopRight.setImageDrawable(
      context.createTintedDrawable(
        R.drawable.corner_blank,
        mBackgroundColor
      )
    )
    mBottomLeft.setImageDrawable(
      context.createTintedDrawable(
        R.drawable.corner_blank,
        mBackgroundColor
      )
    )
    mBottomRight.setImageDrawable(
      context.createTintedDrawable(
        R.drawable.corner_blank,
        mBackgroundColor
      )
    )
  }

  fun setMedia(gif: Media) {
    mGifView.setMedia(gif)
  }

  fun showGif(gif: Media?) {
    // A repeated id returns early, so the same GIF is not reloaded and its callback is not
    // registered again.
    if (gif?.id == mGifId) return

    mGifId = gif?.id
      ?: ""
    mGifView.setMedia(gif)
    // Load failures are ignored; on success, the loaded image size drives addGif's resizing.
    mGifView.setGifCallback(object : GifView.GifCallback {
      override fun onFailure(throwable: Throwable?) {}

      override fun onImageSet(
        imageInfo: ImageInfo?,
        anim: Animatable?,
        loopDuration: Long,
        loopCount: Int
      ) {
        addGif(imageInfo)
      }
    })
  }

  fun showGif(gifId: String) {
    // Unlike the Media overload, this one has no same-id check and always reloads.
    mGifId = gifId
    mGifView.setMediaWithId(gifId)
    mGifView.setGifCallback(object : GifView.GifCallback {
      override fun onFailure(throwable: Throwable?) {}

      override fun onImageSet(
        imageInfo: ImageInfo?,
        anim: Animatable?,
        loopDuration: Long,
        loopCount: Int
      ) {
        addGif(imageInfo)
      }
    })
  }

  companion object {
    // DP
    const val DEFAULT_MAX_GIF_HEIGHT = 200
  }
}
