package com.brinetia.brinetia.views

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

/**
 * A BitmapDrawable over a drawing-cache snapshot. The cache bitmap may be recycled (or missing)
 * while the snapshot is still on screen, so such a bitmap is skipped instead of crashing the draw.
 */
class SafeBitmapDrawable(resources: Resources, bitmap: Bitmap?) : BitmapDrawable(resources, bitmap) {
    override fun draw(canvas: Canvas) {
        val bitmap = bitmap ?: return
        if (bitmap.isRecycled) {
            return
        }
        super.draw(canvas)
    }
}
