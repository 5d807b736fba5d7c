/*
 * Base view holder for one game item, getting impression tracking through ImpressionUtilsImpl
 * delegation. It passes the bound game, its position and whether impressions are disabled. A bound
 * item that is an install or a discover entry turns impressions off when it is bound.
 */
package com.brinetia.brinetia.mixlist

import com.brinetia.brinetia.impressions.ImpressionListData
import android.view.View
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.search.models.SearchGameQuery
import com.brinetia.brinetia.impressions.ImpressionUtils
import com.brinetia.brinetia.impressions.ImpressionUtilsImpl
import com.brinetia.brinetia.impressions.Impressionable
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

abstract class GameRowViewHolder(protected val view: View) : SimpleViewHolder<Game?>(view), Impressionable, ImpressionUtils by ImpressionUtilsImpl {
    private val ROW_UNAVAILABLE = -1
    open var disableImpressions: Boolean = false

    override fun trackImpression() {
        // Nested holders pass their nested position (or -1) and their row position, which matches
        // what GameColumnViewHolder.getImpressionListData reports.
        val nestedRowViewHolder = this as? GameColumnViewHolder
        if (nestedRowViewHolder != null) {
            trackImpressionLogic(view, mItem, disableImpressions,
                nestedRowViewHolder.nestedPosition ?: ROW_UNAVAILABLE, nestedRowViewHolder.adapterPosition,
                nestedRowViewHolder.rowTitle, null)
        } else {
            trackImpressionLogic(view, mItem, disableImpressions, adapterPosition, null, null, null)
        }
    }

    override fun getImpressionListData(): ImpressionListData {
        return getImpressionListDataLogic(adapterPosition, null, null, null)
    }

    override fun isOnScreen(): Boolean {
        return isOnScreenLogic(view)
    }

    override fun getPackageNumber(): String? {
        return mItem?.packageNumber
    }

    override fun onBind(item: Game?) {
        super.onBind(item)
        // A null item leaves disableImpressions as it was from the previous bind, because the
        // holder is reused.
        item?.let { disableImpressions = it.isInstall || it.isDiscover || it.isSecretDiscover }
    }
}
