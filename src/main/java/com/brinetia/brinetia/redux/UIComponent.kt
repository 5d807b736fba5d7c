package com.brinetia.brinetia.redux

/**
 * A piece of screen that draws itself from a state object.
 */
interface UIComponent<S> {
    /** The id of the view that holds the component. */
    val containerId: Int

    fun render(state: S)
}
