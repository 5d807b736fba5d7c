/*
 * Watches vertical drags over this layout and fires onFlingUp when a finger lifts after moving up
 * by more than minimumDistance pixels. flingY holds the start y shared by both touch methods.
 * onInterceptTouchEvent records it on ACTION_DOWN and takes the gesture from the children once the
 * upward travel passes the threshold. onTouchEvent then receives the ACTION_UP and invokes the
 * callback.
 */
package com.brinetia.brinetia.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * Constraint layout that executes a callback once a fling gesture is detected.
 *
 */
class FlingView(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs) {
    companion object {
        private const val DEFAULT_MIN_DISTANCE = 50
    }
    var minimumDistance = ScreenUtils.getPixels(context, DEFAULT_MIN_DISTANCE)
    /**
     * A value of 0 means no gesture is tracked; every check also requires flingY > 0, so a touch
     * that starts exactly at y 0 never counts.
     */
    private var flingY = 0f

    var onFlingUp: (() -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                flingY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                // Upward travel is start minus current y, because y grows downward: from 300 to
                // 200 it is 100.
                if (flingY - (ev.y) > minimumDistance && flingY > 0) {
                    return true
                }
            }
            else // other actions
            -> {
                // Check if we've met the fling distance
                if (flingY - (ev?.y ?: 0F) > minimumDistance && flingY > 0) {
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                flingY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (flingY - (event.y) > minimumDistance && flingY > 0) {
                    onFlingUp?.invoke()
                    // Reset after firing so the same gesture cannot trigger the callback again.
                    flingY = 0f
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
