/*
 * Darkens the inherited image view with a multiplying grey colour filter instead of changing
 * alpha, so the image gets darker rather than see-through.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet

open class NoAlphaShrinkableConstraintLayout(context: Context, attrs: AttributeSet) : ShrinkableConstraintLayout(context, attrs), Shrinkable {

    override fun dimView(percentage: Float) {
        // Maps percentage linearly so that 1.0 gives (2 - 1.94) / 0.06 = 1, which is grey 255 and
        // leaves the image unchanged, and 0.94 gives 0, which is black.
        val percentageNormalized = (percentage + 1 - 1.94f).div(.06f)
        val value = Math.round(255 * percentageNormalized)
        val color = Color.argb(255, value, value, value)
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        mImageView.colorFilter = filter
    }
}
