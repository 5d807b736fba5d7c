/*
 * A drawable that fills a rounded rectangle with a bitmap through a BitmapShader. The drawn
 * rectangle starts empty, so nothing shows until setSize or setSizeCrop sets the size. setSize
 * stretches the shader to the bounds, and setSizeCrop scales it evenly and centres it.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.brinetia.brinetia.utils.ScreenUtils

class RoundCornerBitmapDrawable : Drawable {
    private val paint: Paint
    private var rect: RectF
    private val bitmapShader: BitmapShader
    private val bitmapWidth: Int
    private val bitmapHeight: Int
    private val cornerRadius: Float

    /**
     * setSize and setSizeCrop share this pair. Calling the other method at the same size returns
     * early and keeps the old matrix.
     */
    private var currentWidth = 0
    private var currentHeight = 0

    constructor(context: Context, @DrawableRes resId: Int, cornerRadius: Int) : this(
        context,
        BitmapFactory.decodeResource(context.resources, resId),
        cornerRadius
    )

    constructor(context: Context, mBitmap: Bitmap, cornerRadius: Int) {
        // The corner radius is converted by ScreenUtils.getPixels before it is stored.
        this.cornerRadius = ScreenUtils.getPixels(context,cornerRadius).toFloat()
        this.bitmapShader = BitmapShader(mBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        this.bitmapWidth = mBitmap.width
        this.bitmapHeight = mBitmap.height
        rect = RectF(0f, 0f, 0f, 0f)

        paint = Paint()
        paint.isAntiAlias = true
        paint.shader = bitmapShader
    }

    /**
     * With the rect at its initial zero size, this draws nothing.
     */
    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Translucent because the cut corners are left transparent and alpha can be changed.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    fun setSize(width: Int, height: Int) {
        // Sizes of zero or less, and repeats of the current size, leave the drawable unchanged.
        if (height <= 0 || width <= 0 || (width == currentWidth && height == currentHeight)) {
            return
        }
        currentWidth = width
        currentHeight = height
        val paintShader = bitmapShader
        val shaderMatrix = Matrix()
        // The axes are scaled separately, so the aspect ratio can change: a 100x50 bitmap at
        // 200x200 is scaled 2 across and 4 down.
        shaderMatrix.setScale(
            width.toFloat() / bitmapWidth,
            height.toFloat() / bitmapHeight
        )
        paintShader.setLocalMatrix(shaderMatrix)
        this.rect = RectF(
            0f,
            0f,
            width.toFloat(),
            height.toFloat()
        )
    }

    fun setSizeCrop(width: Int, height: Int) {
        if (height <= 0 || width <= 0 || (width == currentWidth && height == currentHeight)) {
            return
        }
        currentWidth = width
        currentHeight = height
        val paintShader = bitmapShader
        val shaderMatrix = Matrix()
        // The larger factor fills both sides: a 100x50 bitmap at 200x200 gives max(2, 4) = 4,
        // which makes the bitmap 400x200.
        val scale = maxOf(width.toFloat() / bitmapWidth, height.toFloat() / bitmapHeight)
        shaderMatrix.setScale(
            scale,
            scale
        )
        // Centres the overflow: with the example above, x shifts by (200 - 400) / 2 = -100 and y
        // by 0, so equal parts are cut from the left and the right.
        shaderMatrix.postTranslate(
            (width - bitmapWidth * scale) / 2f,
            (height - bitmapHeight * scale) / 2f
        )
        paintShader.setLocalMatrix(shaderMatrix)
        this.rect = RectF(
            0f,
            0f,
            width.toFloat(),
            height.toFloat()
        )
    }
}
