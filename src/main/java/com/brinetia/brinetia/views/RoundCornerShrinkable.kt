/*
 * A shrinkable layout that shows an image as a rounded, center-cropped background. setImageBitmap
 * installs the drawable and stores a callback. onLayout runs that callback so the crop follows the
 * view's current size. The shadow methods keep elevation and originalElevation the same.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import com.brinetia.brinetia.R

class RoundCornerShrinkable(context: Context, attrs: AttributeSet?) : ShrinkableConstraintLayout(context, attrs), ImageAware {

    fun addShadow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // originalElevation is updated with elevation so the inherited value matches the new
            // shadow. Below Lollipop both methods do nothing.
            elevation = resources.getDimension(R.dimen.shadow_elev_1)
            originalElevation = elevation
        }
    }

    fun removeShadow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = 0f
            originalElevation = elevation
        }
    }

    override fun setImageBitmap(bitmap: Bitmap?): Boolean {
        // A null bitmap clears the background and returns false.
        if (bitmap == null) {
            background = null
            return false
        }

        background = RoundCornerBitmapDrawable(context, bitmap, 10)

        // The callback reads background each time it runs. If the background has been replaced by
        // another drawable type, the cast fails and nothing happens.
        mLayoutListener = {
            (background as? RoundCornerBitmapDrawable)?.setSizeCrop(width, height)
        }
        // Before the first layout, width and height are 0 and setSizeCrop returns early, so the
        // real size is applied in onLayout.
        mLayoutListener?.invoke()

        return true
    }

    override fun setImageDrawable(drawable: Drawable?): Boolean {
        // Only BitmapDrawable gives a bitmap. Any other drawable, or null, clears the background
        // and returns false.
        return setImageBitmap((drawable as? BitmapDrawable)?.bitmap)
    }

    private var mLayoutListener: (() -> Unit)? = null
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // This runs after each layout, and setSizeCrop skips sizes that have not changed.
        mLayoutListener?.invoke()
    }
}
