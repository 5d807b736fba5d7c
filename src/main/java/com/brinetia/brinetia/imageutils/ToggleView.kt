/*
 * Draws a switch-style toggle through a MistToggle drawable and animates it between two states.
 * The setters store sizes, colors and duration, and prepare() must follow them: it builds the
 * drawable from those values and sets its start position and colors from the current state.
 * toggleOn() and toggleOff() flip the state and rebuild three animators for knob position, knob
 * color and track color. They start all three together, and each frame writes into the drawable
 * and invalidates it.
 */
package com.brinetia.brinetia.imageutils

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class ToggleView (context: Context, attrs: AttributeSet? = null) : ImageView(context,attrs) {

    companion object {
        const val OFF = 0
        const val ON = 1
    }

    private var mistToggle: MistToggle? = null

    private var circleMove: ValueAnimator? = null
    private var circleFade: ValueAnimator? = null
    private var backFade: ValueAnimator? = null

    private var circleOnColor = 0
    fun setCircleOnColor(value: Int) { circleOnColor = value }
    private var circleOffColor = 0
    fun setCircleOffColor(value: Int) { circleOffColor = value }
    private var rectOnColor = 0
    fun setRectOnColor(value: Int) { rectOnColor = value }
    private var rectOffColor = 0
    fun setRectOffColor(value: Int) { rectOffColor = value }

    private var radius = 0f
    fun setRadius(value: Float) { radius = value }
    private var rectLength = 0f
    fun setRectLength(value: Float) { rectLength = value }
    private var rectWidth = 0f
    fun setRectWidth(value: Float) { rectWidth = value }

    /**
     * Default animation length of 300 milliseconds.
     */
    private var duration = (0.3 * 1000).toLong()
    fun setDuration(value: Long) { duration = value }

    var state = OFF
        private set

    private fun setUpAnimators () {
        // Before prepare() there is no drawable, so toggling changes only the state and nothing
        // animates.
        if (mistToggle == null) return
        val toggle = mistToggle!!

        // Cancels any running animation so that a quick second toggle does not compete with the
        // earlier one.
        circleMove?.cancel()
        backFade?.cancel()
        circleFade?.cancel()

        // Knob centre target: with radius 10 and rectLength 40, ON ends at 50 and OFF at 10, the
        // same positions prepare() uses.
        val final = if (state == ON) rectLength + radius else radius
        // Starting from the drawable's current value lets a reversed toggle continue from mid-way
        // instead of jumping.
        val circleStart = toggle.circlePos
        circleMove = ValueAnimator.ofFloat(circleStart,final)
        circleMove!!.duration = duration
        circleMove!!.addUpdateListener {
            val value = it.animatedValue as Float

            toggle.circlePos = value
            invalidateDrawable(toggle)
        }

        val circleFrom = toggle.circleColor
        val circleTo = if (state == ON) circleOnColor else circleOffColor
        circleFade = ValueAnimator.ofInt(circleFrom,circleTo)
        // ArgbEvaluator blends each color channel separately; plain int interpolation would pass
        // through unrelated colors.
        circleFade!!.setEvaluator(ArgbEvaluator())
        circleFade!!.duration = duration
        circleFade!!.addUpdateListener {
            val color = it.animatedValue as Int

            toggle.circleColor = color
            invalidateDrawable(toggle)
        }

        val backFrom = toggle.backColor
        val backTo = if (state == ON) rectOnColor else rectOffColor
        backFade = ValueAnimator.ofInt(backFrom,backTo)
        backFade!!.setEvaluator(ArgbEvaluator())
        backFade!!.duration = duration
        backFade!!.addUpdateListener {
            val color = it.animatedValue as Int

            toggle.backColor = color
            invalidateDrawable(toggle)
        }
    }

    fun prepare() {
        mistToggle = MistToggle(context,radius,rectLength,rectWidth)

        if (state == ON) {
            mistToggle!!.circlePos = radius + rectLength
            mistToggle!!.backColor = rectOnColor
            mistToggle!!.circleColor = circleOnColor
        } else {
            mistToggle!!.circlePos = radius
            mistToggle!!.backColor = rectOffColor
            mistToggle!!.circleColor = circleOffColor
        }
        setImageDrawable(mistToggle)
    }

    /**
     * The guards in toggleOn and toggleOff make a repeated call in the same state do nothing.
     */
    fun toggle () {
        if (state == ON) {
            toggleOff()
        } else {
            toggleOn()
        }
    }

    fun toggleOn() {
        if (state == ON) return
        state = ON
        setUpAnimators()

        circleMove?.start()
        circleFade?.start()
        backFade?.start()
    }

    fun toggleOff () {
        if (state == OFF) return
        state = OFF
        setUpAnimators()

        circleMove?.start()
        circleFade?.start()
        backFade?.start()
    }
}
