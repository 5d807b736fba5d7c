/*
 * Keeps touches from reaching its children while capture is on, and acts as a plain RelativeLayout
 * once capture is switched off.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

/**
 * RelativeLayout form of TouchCaptureConstraintLayout: while enabled, it takes and consumes every
 * touch before its children.
 */
open class TouchCaptureRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private var touchCaptureEnabled = true

    fun setTouchCaptureEnabled(enabled: Boolean) {
        touchCaptureEnabled = enabled
    }

    /**
     * Returning true claims the gesture and onTouchEvent consumes it, so neither the children nor
     * views behind get it. When capture is off, both fall back to RelativeLayout.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return touchCaptureEnabled || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return touchCaptureEnabled || super.onTouchEvent(event)
    }
}
