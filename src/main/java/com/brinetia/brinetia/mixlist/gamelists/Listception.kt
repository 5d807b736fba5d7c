package com.brinetia.brinetia.mixlist.gamelists

import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

/**
 * A row of the main list that holds a list of its own. The main list hands itself to the row so
 * the inner list can coordinate its scrolling and presses with it.
 */
interface Listception {
    fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler)
}
