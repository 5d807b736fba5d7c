package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * While touch capture is enabled this layout takes every touch before its children see it and
 * consumes it. Pages turn it off once they are shown.
 */
open class TouchCaptureConstraintLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private var touchCaptureEnabled = true

    fun setTouchCaptureEnabled(enabled: Boolean) {
        touchCaptureEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return touchCaptureEnabled || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return touchCaptureEnabled || super.onTouchEvent(event)
    }
}
