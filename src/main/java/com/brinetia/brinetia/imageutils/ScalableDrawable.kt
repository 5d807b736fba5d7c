package com.brinetia.brinetia.imageutils

import android.graphics.drawable.Drawable

/**
 * A drawable that draws its shapes in its own units, multiplied by scale (see ScalableCanvas).
 */
abstract class ScalableDrawable : Drawable() {
    var scale: Float = 1f
}
