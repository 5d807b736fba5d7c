/*
 * Shows the boosted offers as a horizontal list whose rows can remove themselves. Each row reports
 * a package number when it is removed. If no other game is left, the holder's callback runs.
 * Otherwise the row is removed on a later Handler message. notifyBoostedChanged keeps the adapter
 * in line with GameListManager's boosted list, removing rows whose package number is gone and
 * running the callback when the list is empty.
 */
package com.brinetia.brinetia.mixlist.gamelists.listholders

import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.mixlist.gamelists.GameList
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.mixlist.gamelists.ListHolder
import com.brinetia.brinetia.mixlist.gamelists.ListHolderAdapter
import com.brinetia.brinetia.mixlist.gamelists.gameholders.BoostedOfferNetflix
import com.brinetia.brinetia.views.recyclerviews.PercentLinearLayoutManager

/**
 * callback runs whenever the list would be left with no boosted games.
 */
class BoostedListHolder (view: View, val callback: () -> Unit): ListHolder(view) {
    override fun getAdapter() = adapter

    private val adapter = object: ListHolderAdapter() {
        override fun layoutId() = R.layout.item_boosted_offer_netflix
        override fun holderFactory(): (View) -> BoostedOfferNetflix = { view: View -> BoostedOfferNetflix(view) { pid ->
            // No game other than the removed one is left in the list
            if (getAdapterItems().indexOfFirst { it?.packageNumber != pid } < 0) {
                this@BoostedListHolder.callback()
            } else {
                // Handler() uses the current thread's looper. The removal runs as a later message,
                // not inside the row's own call.
                Handler().post {
                    // The index is looked up again when the message runs, because other removals
                    // may have shifted positions. Only the first match is removed.
                    val removedIndex = getAdapterItems().indexOfFirst { it?.packageNumber == pid }
                    if (removedIndex >= 0) {
                        removeAdapterItem(removedIndex)
                        notifyItemRemoved(removedIndex)
                    }
                }
            }
        }}
    }

    init {
        view.findViewById<View>(R.id.made_for_text).visibility = View.GONE
        view.findViewById<View>(R.id.new_playlist_text).visibility = View.GONE
        recycler.adapter = adapter

        // Set boosted offer width as a ratio of the list width
        val boostedOffers = GameListManager.getBoostedList()?.pids ?: emptyList()
        val manager = PercentLinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        // Example: one boosted pid gives 1.00, two or more give 0.970. The ratio is read once
        // here, so later changes to the count do not update it.
        manager.setRatio(if (boostedOffers.size == 1) 1.00f else 0.970f)
        recycler.layoutManager = manager
    }

    /**
     * Called when the boosted list may have changed.
     */
    fun notifyBoostedChanged() {
        val boostedOffers = GameListManager.getBoostedList()?.pids ?: emptyList()
        if (boostedOffers.isEmpty()) {
            callback()
            return
        }

        val adapterItems = adapter.getAdapterItems()
        // Walks backwards so removing index i leaves lower indices, still to be checked, in place.
        // For example, with items [A,B,C] and only B boosted, C at 2 is removed, then A at 0.
        for (i in adapterItems.lastIndex downTo 0) {
            if (boostedOffers.firstOrNull { it == adapterItems[i]?.packageNumber } == null) {
                adapter.removeAdapterItem(i)
                adapter.notifyItemRemoved(i)
            }
        }
    }

    override fun onBind(item: GameList) {
        super.onBind(item)
        adapter.setAdapterItems(GameListManager.getGamesFromList(item))
        adapter.notifyDataSetChanged()

        // The lightning bolt replaces the icon only when the list has no emoji.
        if (item.emoji.isEmpty()) {
            this.icon.visibility = View.VISIBLE
            this.icon.setImageResource(R.drawable.icon_lightning_bolt)
        }
    }
}
