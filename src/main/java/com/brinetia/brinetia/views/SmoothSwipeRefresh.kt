/*
 * Lets horizontal drags go to child views instead of turning them into a pull-to-refresh. Each
 * down records its x position, and once a move drifts sideways past the touch slop, interception
 * stays off for the rest of that gesture. In every other case the decision is left to
 * SwipeRefreshLayout.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

open class SmoothSwipeRefresh(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {

    private var mTouchSlop: Int = 0
    private var mPrevX: Float = 0.0f
    /**
     * Set on the first sideways move past the slop and cleared on the next down.
     */
    private var mStayHor: Boolean = false

    init {
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val e = MotionEvent.obtain(event)
                mPrevX = e.x
                mStayHor = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point, not from the previous move, so slow drifts add up.
                val dx = Math.abs(event.x - mPrevX)
                if (mStayHor) {
                    // horizontal swipe: leave it to the children
                    return false
                } else if (dx > mTouchSlop) {
                    mStayHor = true
                    return false
                }
            }
        }

        return super.onInterceptTouchEvent(event)
    }
}
