package com.brinetia.brinetia.views

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

/**
 * A target that ImageLoader can put a loaded image into. Each setter returns whether an image is
 * now shown.
 */
interface ImageAware {
    fun setImageBitmap(bitmap: Bitmap?): Boolean
    fun setImageDrawable(drawable: Drawable?): Boolean
}
