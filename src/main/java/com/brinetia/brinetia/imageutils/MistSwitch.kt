package com.brinetia.brinetia.imageutils

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * The switch shown in the permission screens to demonstrate turning an access on: a MistToggle of
 * fixed size in the theme's toggle colours, starting off, with the three animators that move it
 * to on. Their owners push each animated value back in through the setters and invalidate.
 */
class MistSwitch(context: Context) : Drawable() {
    companion object {
        private const val RADIUS_DP = 12f
        private const val RECT_LENGTH_DP = 22f
        private const val RECT_WIDTH_DP = 14f
        private const val SWITCH_DURATION = 500L
    }

    private val radius = ScreenUtils.getPixels(context, RADIUS_DP).toFloat()
    private val rectLength = ScreenUtils.getPixels(context, RECT_LENGTH_DP).toFloat()
    private val toggle = MistToggle(context, radius, rectLength, ScreenUtils.getPixels(context, RECT_WIDTH_DP).toFloat())

    private val circleOff = context.getAttrColor(R.attr.toggleCircleOff)
    private val circleOn = context.getAttrColor(R.attr.toggleCircleOn)
    private val backOff = context.getAttrColor(R.attr.toggleBackgroundOff)
    private val backOn = context.getAttrColor(R.attr.toggleBackgroundOn)

    val circleMove: ValueAnimator = ValueAnimator.ofFloat(radius, rectLength + radius).apply {
        duration = SWITCH_DURATION
    }
    val circleFade: ValueAnimator = ValueAnimator.ofInt(circleOff, circleOn).apply {
        setEvaluator(ArgbEvaluator())
        duration = SWITCH_DURATION
    }
    val backFade: ValueAnimator = ValueAnimator.ofInt(backOff, backOn).apply {
        setEvaluator(ArgbEvaluator())
        duration = SWITCH_DURATION
    }

    init {
        toggle.circlePos = radius
        toggle.circleColor = circleOff
        toggle.backColor = backOff
    }

    fun setCirclePos(pos: Float): MistSwitch {
        toggle.circlePos = pos
        return this
    }

    fun setCircleColor(color: Int): MistSwitch {
        toggle.circleColor = color
        return this
    }

    fun setBackColor(color: Int): MistSwitch {
        toggle.backColor = color
        return this
    }

    override fun getIntrinsicWidth(): Int = toggle.intrinsicWidth

    override fun getIntrinsicHeight(): Int = toggle.intrinsicHeight

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        toggle.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        toggle.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        toggle.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        toggle.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
