package com.brinetia.brinetia.views

/**
 * A view that shrinks while pressed. A scrolling parent calls forceCancel to grow it back without
 * a click once the touch turns into a scroll.
 */
interface Shrinkable {
    fun forceCancel()
}
