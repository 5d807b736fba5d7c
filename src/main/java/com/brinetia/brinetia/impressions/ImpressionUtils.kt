package com.brinetia.brinetia.impressions

import android.view.View
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.search.models.SearchGameQuery

/**
 * Various utility methods that could be helpful for implementing ImpressionTracker in other classes
 */

interface ImpressionUtils {
    /**
     * The returned value is both the pending-impression key and the entry stored in an
     * impression's info set.
     */
    fun getImpressionListDataLogic(
        rowPosition: Int,
        columnPosition: Int?,
        title: String?,
        searchQuery: SearchGameQuery?
    ): ImpressionListData

    /**
     * determine if a view is on-screen by checking to see if it has a height, if it
     * is visible on the screen, and if it is visible-enough to the user
     */
    fun isOnScreenLogic(view: View): Boolean

    /**
     * Given an impressionable item, determine if it should 'track' the impression,
     * then send it as a request if we haven't already
     */
    fun trackImpressionLogic(view: View,
        mItem: Game?,
        disableImpressions: Boolean,
        rowPosition: Int,
        colPosition: Int?,
        title: String?,
        searchQuery: SearchGameQuery?
    )
}
