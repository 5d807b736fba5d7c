/*
 * Shows a row of large offer cards for a GameList and hides the two captions that the shared row
 * layout carries. One adapter is created with the holder and attached at construction. Each bind
 * refills it with the list's games and redraws the whole row.
 */
package com.brinetia.brinetia.mixlist.gamelists.listholders

import android.view.View

import com.brinetia.brinetia.R
import com.brinetia.brinetia.mixlist.gamelists.GameList
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.mixlist.gamelists.ListHolder
import com.brinetia.brinetia.mixlist.gamelists.ListHolderAdapter
import com.brinetia.brinetia.mixlist.gamelists.gameholders.GameNetflixHolder

class LargeOfferListHolder(view: View) : ListHolder(view) {
    private val adapter = object : ListHolderAdapter() {
        override fun layoutId() = R.layout.item_game_card_netflix_large

        // mItem is read when each card holder is created, not when the factory is returned; the id
        // falls back to an empty string.
        override fun holderFactory(): (View) -> GameNetflixHolder = { view: View -> GameNetflixHolder(view, mItem?.id ?: "", true) }
    }

    init {
        view.findViewById<View>(R.id.made_for_text).visibility = View.GONE
        view.findViewById<View>(R.id.new_playlist_text).visibility = View.GONE
        recyclerView.adapter = getAdapter()
    }

    override fun getAdapter(): ListHolderAdapter {
        return adapter
    }

    override fun onBind(item: GameList) {
        super.onBind(item)
        getAdapter().setAdapterItems(GameListManager.getGamesFromList(item))
        // Redraws every card, since the new list may differ in size and content.
        getAdapter().notifyDataSetChanged()
    }
}
