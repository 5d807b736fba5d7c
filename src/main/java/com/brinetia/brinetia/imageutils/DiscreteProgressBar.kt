/*
 * Draws a horizontal row of equal line segments separated by gaps in bottomColor, then a
 * segment-long highlight in topColor. currentSegment is the step the caller has moved to, and
 * currentFill is the highlight's position measured in segments. animateForward and animateBackward
 * change the step by one. Each runs a ValueAnimator that slides currentFill between the old and
 * new step and invalidates on every frame, so draw repaints.
 */
package com.brinetia.brinetia.imageutils

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * a progress bar with gaps between segments
 * @param bottomColor - the color of the background line
 * @param topColor - the color of the progress bar
 * @param length - the length of the whole bounds rect
 * @param stroke - the stroke width
 * @param gap - the gap size
 * @param duration - the animation duration
 * @param segments - the number of line segments
 */
class DiscreteProgressBar(
        private val bottomColor: Int,
        private val topColor: Int,
        private val length: Float,
        private val stroke: Float,
        private val gap: Float,
        private val duration: Long,
        private val segments: Int): Drawable() {

    private val paint = Paint()

    /**
     * A new animator replaces this on each step, and the old one is cancelled first so that two
     * animators never write currentFill at once.
     */
    private var progressFill = ValueAnimator.ofFloat(0f, 1f)

    private var currentFill = 0f
    private var currentSegment = 0f

    /**
     * animate forward one segment
     */
    fun animateForward() {
        // With segments = 4 the step stays in 0..3. From step 1, a call moves to step 2 and
        // animates currentFill from 1 to 2.
        if (currentSegment >= segments - 1) return
        currentSegment += 1f
        currentFill = currentSegment - 1

        if (currentFill >= segments - 1) return

        progressFill.cancel()
        progressFill = ValueAnimator.ofFloat(currentFill, currentFill + 1)
        progressFill.duration = duration
        progressFill.repeatCount = 0

        progressFill.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                currentFill = animator.animatedValue as Float
                invalidateSelf()
            }
        })

        progressFill.start()
    }

    /**
     * animate backwards through a segment
     */
    fun animateBackward() {
        // From step 2, a call moves to step 1 and animates currentFill from 2 down to 1; at step 0
        // it does nothing.
        if (currentSegment <= 0) return
        currentSegment -= 1f
        currentFill = currentSegment + 1

        if (currentFill <= 0) return

        progressFill.cancel()
        progressFill = ValueAnimator.ofFloat(currentFill, currentFill - 1)
        progressFill.duration = duration
        progressFill.repeatCount = 0

        progressFill.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                currentFill = animator.animatedValue as Float
                invalidateSelf()
            }
        })

        progressFill.start()
    }

    override fun draw(canvas: Canvas) {
        paint.isAntiAlias = true
        paint.strokeWidth = stroke

        paint.style = Paint.Style.STROKE
        paint.color = bottomColor

        // Layout uses the length passed in rather than the drawable's bounds, and every line is
        // drawn at y = 0.
        val bound = length
        // With length 100, 4 segments and gap 4, seg = (100 - 12) / 4 = 22 and segTotal = 26, so
        // segments start at 0, 26, 52 and 78.
        val seg = (bound - (segments - 1.0f) * gap) / segments
        val segTotal = seg + gap

        (0 until segments).forEach {
            val start = segTotal * it
            canvas.drawLine(start, 0f, start + seg, 0f, paint)
        }

        paint.color = topColor

        val baseBlock = kotlin.math.floor(currentFill)
        val residual = (currentFill - baseBlock)
        // A whole currentFill highlights exactly that segment. A fractional one splits the
        // highlight: with the numbers above, 1.5 draws 37 to 48 in segment 1 and 52 to 63 in
        // segment 2.
        if (baseBlock == currentFill) {
            val start = currentFill * segTotal
            canvas.drawLine(start, 0f, start + seg, 0f, paint)
        } else {
            val s1 = baseBlock * segTotal
            canvas.drawLine(s1 + residual * seg, 0f, s1 + seg, 0f, paint)

            val s2 = (baseBlock + 1) * segTotal
            canvas.drawLine(s2, 0f, s2 + residual * seg, 0f, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        // do nothing
    }

    override fun setColorFilter(cf: ColorFilter?) {
        // do nothing
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
