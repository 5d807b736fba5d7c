/*
 * Turns touches on a view into three callbacks through a GestureDetector: a fast, mostly
 * horizontal fling calls onLeftSwipe or onRightSwipe, and a single tap calls onClick. The outer
 * listener only forwards each MotionEvent to the detector. The inner SimpleOnGestureListener
 * applies thresholds taken from the device's ViewConfiguration.
 */
package com.brinetia.brinetia.listeners

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class SwipeListener(
    context: Context,
    onLeftSwipe: () -> Unit,
    onRightSwipe: () -> Unit,
    onClick: () -> Unit
) : View.OnTouchListener {
    private val gestureDetector = GestureDetector(context, SwipeDetector(context, onLeftSwipe, onRightSwipe, onClick))

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(motionEvent)
    }

    private class SwipeDetector(
        context: Context,
        private val onLeftSwipe: () -> Unit,
        private val onRightSwipe: () -> Unit,
        private val onClick: () -> Unit
    ) : GestureDetector.SimpleOnGestureListener() {
        /**
         * Both thresholds are density-scaled: a fling must travel at least the paging touch slop
         * horizontally and reach at least the minimum fling velocity.
         */
        private val minDistance = ViewConfiguration.get(context).scaledPagingTouchSlop
        private val minVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

        override fun onDown(motionEvent: MotionEvent?): Boolean {
            // Returning true for the down event makes the detector deliver the rest of the
            // gesture, which onFling and onSingleTapUp rely on.
            return true
        }

        override fun onFling(
            motionEvent1: MotionEvent,
            motionEvent2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // For example, a move of 40 px across and 90 px down is rejected as vertical, however
            // fast it is.
            val deltaY = motionEvent2.y - motionEvent1.y
            val deltaX = motionEvent2.x - motionEvent1.x

            // Only notify if user didn't scroll too much vertically
            return if (Math.abs(deltaX) < Math.abs(deltaY)
                || Math.abs(deltaX) < minDistance
                || Math.abs(velocityX) < minVelocity) {
                false
            } else {
                // Rightward movement triggers onLeftSwipe: a fling from x 100 to x 300 gives
                // deltaX 200 and calls onLeftSwipe.
                if (deltaX > 0) {
                    onLeftSwipe()
                } else {
                    onRightSwipe()
                }
                true
            }
        }

        override fun onSingleTapUp(motionEvent: MotionEvent?): Boolean {
            onClick()
            return true
        }
    }
}
