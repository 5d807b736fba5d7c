/*
 * A ViewPager that ignores touch and key input, so pages change only through code. Each
 * constructor replaces the private scroller through reflection with one that uses a linear
 * interpolator and a fixed duration.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class NoSwipeViewPager : ViewPager {
    constructor(context: Context) : super(context) {
        initScroller()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initScroller()
    }

    /**
     * Returning false from all three handlers blocks swipes and keyboard paging.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false
    override fun onTouchEvent(event: MotionEvent) = false
    override fun executeKeyEvent(event: KeyEvent) = false

    private fun initScroller() {
        try {
            // Reflection on the private ViewPager field. If the field is missing or cannot be set,
            // the exception is printed and the default scroller is kept.
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            mScroller.set(
                this,
                object : Scroller(
                    context,
                    LinearInterpolator()
                ) {
                    override fun startScroll(
                        startX: Int,
                        startY: Int,
                        dx: Int,
                        dy: Int,
                        duration: Int
                    ) {
                        // The requested duration is ignored, so every page scroll takes 300 ms.
                        super.startScroll(startX, startY, dx, dy, 300)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
