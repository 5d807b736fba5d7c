/*
 * A game item nested inside a row, which reports its position within the row and the row title for
 * impressions.
 */
package com.brinetia.brinetia.mixlist

import com.brinetia.brinetia.impressions.ImpressionListData
import android.graphics.Rect
import android.view.View
import com.brinetia.brinetia.game.search.models.SearchGameQuery

abstract class GameColumnViewHolder(view: View) : GameRowViewHolder(view) {
    var rowTitle: String? = null
    var nestedPosition: Int? = null

    override fun getImpressionListData(): ImpressionListData {
       return getImpressionListDataLogic(nestedPosition ?: -1, adapterPosition, rowTitle, null)
    }

    override fun isOnScreen(): Boolean {
        val scrollBounds = Rect()

        // Counts as on screen only if at least half the view's area is visible, so a 100×200 view
        // needs 10,000 px²; a zero-size view never counts.
        return if (view.height > 0 && view.width > 0) {
            view.getGlobalVisibleRect(scrollBounds) &&
                scrollBounds.height() * scrollBounds.width() >= view.height * view.width * 0.5f
        } else false
    }
}
