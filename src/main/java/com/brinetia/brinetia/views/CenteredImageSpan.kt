/*
 * Draws an image span so its drawable sits midway between the line's top and bottom instead of on
 * the baseline. The drawable is kept through a weak reference and fetched again from ImageSpan
 * when that reference has been cleared.
 */
package com.brinetia.brinetia.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

/**
 * An [ImageSpan] that draws its drawable vertically centered within the line.
 *
 */
class CenteredImageSpan(drawable: Drawable): ImageSpan(drawable) {
    private var mDrawableRef: WeakReference<Drawable>? = null

    /**
     * Falls back to ImageSpan's drawable when the weak reference is empty, then caches whichever
     * one it returns.
     */
    private val cachedDrawable: Drawable
        get() = (mDrawableRef?.get() ?: drawable)
            .also { mDrawableRef = WeakReference(it) }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        with(cachedDrawable) {
            // Save and restore wrap the translation so it does not shift anything drawn after this
            // span.
            canvas.save()

            // Vertical centering values
            var verticalAlignOffset = bottom - top - bounds.bottom

            // Offset to center vertically
            verticalAlignOffset /= 2

            // The offset is half the leftover height: with top 0, bottom 40 and bounds.bottom 20,
            // it is (40 - 0 - 20) / 2 = 10, so the image covers 10 to 30.
            canvas.translate(x, (top + verticalAlignOffset).toFloat())
            draw(canvas)

            canvas.restore()
        }


    }

}
