/*
 * A RecyclerView that claims horizontal drags for itself and lets vertical drags pass to its
 * children. On each ACTION_DOWN it forgets the previous gesture and stops any running scroll. On
 * ACTION_MOVE it compares the distance from the down point on both axes. Once one axis passes the
 * touch slop and outweighs the other, that choice is locked for the rest of the gesture.
 */
package com.brinetia.brinetia.views.recyclerviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.brinetia.brinetia.pagination.PaginatedRecycler

class ChildSmoothPaginatedRecycler(context: Context, attrs: AttributeSet) : PaginatedRecycler(context, attrs) {

    private var mPrevX: Float = 0F
    private var mPrevY: Float = 0F
    private var stayHor: Boolean = false
    private var stayVert: Boolean = false
    private var mTouchSlop: Int

    init {
        val configuration: ViewConfiguration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
        // Scrolling only begins after twice the system touch slop, while the direction lock below
        // uses the single slop.
        setScrollingTouchSlop(mTouchSlop * 2)
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {
        // Smooth scrolling is disabled
    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        return when (e?.action) {
            MotionEvent.ACTION_DOWN -> {
                val evt = MotionEvent.obtain(e)
                mPrevX = evt.x
                mPrevY = evt.y
                evt.recycle()
                stayHor = false
                stayVert = false
                stopScroll()
                super.onInterceptTouchEvent(e)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(e!!.x - mPrevX)
                val dy = Math.abs(e.y - mPrevY)

                when {
                    stayHor -> true

                    stayVert -> false

                    // With a slop of 8, dx 20 and dy 5 lock horizontal and this list takes the
                    // gesture. Dx 5 and dy 20 would lock vertical and leave the gesture to the
                    // child.
                    dx > mTouchSlop && dx > dy -> {
                        stayHor = true
                        true
                    }

                    dy > mTouchSlop && dy > dx -> {
                        stayVert = true
                        false
                    }

                    else -> { super.onInterceptTouchEvent(e) }
                }
            }

            else -> { super.onInterceptTouchEvent(e) }
        }
    }
}
