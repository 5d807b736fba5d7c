package com.brinetia.brinetia.impressions

import android.graphics.Rect
import android.util.Log
import android.view.View
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.search.models.SearchGameQuery

internal object ImpressionUtilsImpl: ImpressionUtils {
    override fun getImpressionListDataLogic(
        rowPosition: Int,
        columnPosition: Int?,
        title: String?,
        searchQuery: SearchGameQuery?
    ): ImpressionListData {
        return ImpressionListData(Pair(rowPosition,columnPosition),title, searchQuery)
    }

    /**
     * determine if a view is on-screen by checking to see if it has a height, if it
     * is visible on the screen, and if it is visible-enough to the user
     */
    override fun isOnScreenLogic(view: View): Boolean { // make sure the view has a size and is within screen
        val rect = Rect()
        val height = view.height
        // Only height is compared, e.g. a 200 px tall view needs at least 100 px visible
        // vertically.
        return (height > 0) && view.getGlobalVisibleRect(rect) && // view has a height and is on-screen
            (rect.height() >= height * ImpressionManager.MINIMUM_VIEWED_AREA) // see 50% of the view or more
    }

    /**
     * Check if we need to impress, then do so if we do
     */
    override fun trackImpressionLogic(view: View,
        mItem: Game?,
        disableImpressions: Boolean,
        rowPosition: Int,
        colPosition: Int?,
        title: String?,
        searchQuery: SearchGameQuery?
    ) { // check if we need to impress, then do so if we do
        // Both offerId and networkId must have contents, or nothing is sent or counted.
        if (mItem != null && (mItem.offerId?.hasContents() == true)
            && (mItem.networkId?.hasContents() == true) ) {

            // E.g. offerId 12 and networkId 7 give 12_7.
            val pid = "${mItem.offerId}_${mItem.networkId}"
            val context = view.context

            // Sent before the disable check, so the link goes out even when impressions are
            // disabled; it is keyed by packageNumber (empty if null), not by pid.
            ImpressionManager.sendImpressionLink(context, mItem.packageNumber?: "") // send impression link on every request in case it expired
            if (disableImpressions) {
                Log.d("imp", "Disabled impression for $pid")
                return
            }

            val impListData = getImpressionListDataLogic(rowPosition, colPosition, title, searchQuery)
            // Counted under pid, so the session totals and the link ids use different keys.
            ImpressionManager.addImpression(pid,impListData)
        }
    }

}
