package com.brinetia.brinetia.bonus

import com.brinetia.brinetia.views.RoundCornerBitmapDrawable
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

// Resizes the layout's rounded background to the layout's current size
internal class ContestBackgroundSizeAction(
    private val layout: ShrinkableConstraintLayout
) : () -> Unit {
    /**
     * Does nothing unless the background is a RoundCornerBitmapDrawable. Before layout, width and
     * height are zero.
     */
    override fun invoke() {
        val roundBackground = layout.background as? RoundCornerBitmapDrawable
        roundBackground?.setSize(layout.width, layout.height)
    }
}
