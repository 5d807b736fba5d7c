/*
 * Wraps an image bitmap in a rounded-corner drawable that becomes the view's background, and
 * re-crops that drawable to the view's size on every layout. An image set before the view is
 * measured (width and height still 0) therefore gets its real size once layout runs.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * Shows an image with rounded corners as its background, cropped to fill the view. Like
 * RoundCornerShrinkable without the press animation.
 */
class RoundCornerView(context: Context, attrs: AttributeSet?) : View(context, attrs), ImageAware {

    /** Corner radius in dp. */
    private var cornerSize = 10

    fun setCornerSize(size: Int) {
        cornerSize = size
    }

    /**
     * A null bitmap clears the background and reports false. cornerSize is read only here, so a
     * later setCornerSize takes effect with the next image.
     */
    override fun setImageBitmap(bitmap: Bitmap?): Boolean {
        if (bitmap == null) {
            background = null
            return false
        }
        val drawable = RoundCornerBitmapDrawable(context, bitmap, cornerSize)
        drawable.setSizeCrop(width, height)
        background = drawable
        return true
    }

    /**
     * Only a BitmapDrawable supplies a bitmap; any other drawable, or null, clears the background
     * and returns false.
     */
    override fun setImageDrawable(drawable: Drawable?): Boolean {
        return setImageBitmap((drawable as? BitmapDrawable)?.bitmap)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        (background as? RoundCornerBitmapDrawable)?.setSizeCrop(width, height)
    }
}
