/*
 * Lets an outside listener see every touch event dispatched to this layout before normal dispatch,
 * without consuming or changing it.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Intercept layout that will harvest touch events on the android activity pipeline via dispatchTouchEvent.
 *
 */
open class InterceptConstraintLayout: ConstraintLayout {
    private var dispatchTouchListener: ((MotionEvent) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener runs for every event, including those a child goes on to handle; it cannot
        // change the return value.
        dispatchTouchListener?.invoke(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Passing null removes the listener.
     */
    fun setDispatchTouchEventListener(listener: ((MotionEvent) -> Unit)?) {
        dispatchTouchListener = listener
    }
}
