package com.brinetia.brinetia.gamedetails.gxphistory

/**
 * Row shown while the GXP history loads.
 */
class GxpHistoryLoader : GxpHistoryItem(GxpHistoryRecyclerAdapter.LOADER_TYPE) {
    override fun isLoader(): Boolean = true
}
