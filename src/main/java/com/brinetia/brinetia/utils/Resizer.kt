/*
 * Resizes a view so items laid out across the screen width show a partial item between cutOffStart
 * and cutOffEnd of a column. It measures how many item widths fit, then rescales width and height
 * together.
 */
package com.brinetia.brinetia.utils

import android.view.View
import android.view.ViewGroup

object Resizer {

    fun resizeView(
        view: View,
        originalWidth: Float,
        originalHeight: Float,
        minWidth: Float,
        cutOffStart: Float,
        cutOffEnd: Float,
        margin: Float
    ) {
        val maxAvailableWidth = ScreenUtils.getScreenWidthPixels(view.context) - margin
        // Example: screen 1080, margin 40, originalWidth 340 gives 1040 / 340 ≈ 3.06 columns.
        val maxWidthColumns = maxAvailableWidth / originalWidth

        // Fewer than minWidth plus cutOffStart columns means the width is set so exactly that many
        // fit.
        val finalWidth: Float = if (maxWidthColumns < minWidth + cutOffStart) {
            maxAvailableWidth / (minWidth + cutOffStart)
        } else {
            val fraction = maxWidthColumns - maxWidthColumns.toInt()
            when {
                // With the example, fraction 0.06 < 0.2 gives 1040 / 3.2 = 325; with width 270,
                // fraction 0.85 > 0.8 gives 1040 / 3.8 ≈ 273.
                fraction < cutOffStart -> maxAvailableWidth / (maxWidthColumns.toInt() + cutOffStart)
                fraction > cutOffEnd -> maxAvailableWidth / (maxWidthColumns.toInt() + cutOffEnd)
                else -> originalWidth
            }
        }

        if (finalWidth != originalWidth) {
            // The view must already have MarginLayoutParams, or the cast throws.
            view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width = (finalWidth).toInt()
                // Keeps the aspect ratio: height 200 at width 340 becomes 200 / 340 × 325 ≈ 191.
                height = ((originalHeight / originalWidth) * finalWidth).toInt()
            }
        }
    }
}
