package com.brinetia.brinetia.views

import android.view.MotionEvent
import android.view.View

/**
 * A view that shrinks while pressed. A scrolling parent calls forceCancel to grow it back without
 * a click once the touch turns into a scroll.
 */
interface Shrinkable {
    fun forceCancel()
}

/** True when the event lies inside the view's bounds, so a finger lifted there still clicks it. */
fun isInside(view: View, event: MotionEvent) =
    event.x >= 0 && event.x < view.width && event.y >= 0 && event.y < view.height
