package com.brinetia.brinetia.imageutils

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A switch drawn as a rounded track rectWidth thick and a circle of the given radius sliding along
 * it. The circle's centre is at circlePos: radius when off, rectLength + radius when on.
 */
class MistToggle(context: Context, private val radius: Float, private val rectLength: Float, private val rectWidth: Float) : Drawable() {
    var circlePos = radius
    var circleColor = 0
    var backColor = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val track = RectF()

    override fun getIntrinsicWidth(): Int = (rectLength + radius * 2).toInt()

    override fun getIntrinsicHeight(): Int = (radius * 2).toInt()

    override fun draw(canvas: Canvas) {
        val halfWidth = rectWidth / 2
        track.set(radius - halfWidth, radius - halfWidth, rectLength + radius + halfWidth, radius + halfWidth)
        paint.color = backColor
        canvas.drawRoundRect(track, halfWidth, halfWidth, paint)
        paint.color = circleColor
        canvas.drawCircle(circlePos, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
