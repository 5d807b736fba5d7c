/*
 * A blank view that consumes every touch it receives while allowClicks is false, so views
 * underneath get none; setting allowClicks to true returns false and lets touches pass on.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * An empty view that can block clicks by overriding onTouchEvent.
 *
 */
open class BlockView: View {
    var allowClicks = false
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return !allowClicks
    }

}
