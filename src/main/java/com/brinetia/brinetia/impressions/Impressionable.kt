package com.brinetia.brinetia.impressions

import com.brinetia.brinetia.game.search.models.SearchGameQuery

interface Impressionable {
    val packageNumber: String?
    val impressionListData : Triple<Pair<Int, Int>, String, SearchGameQuery>
    val isOnScreen : Boolean
    /**
     * Implementations record their own impression; nothing here checks isOnScreen first.
     */
    fun trackImpression()
}
