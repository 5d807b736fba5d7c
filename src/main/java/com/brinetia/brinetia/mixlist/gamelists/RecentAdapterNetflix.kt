/*
 * Binds games to the recently played row layout, with one holder per inflated view. Unlike
 * ListHolderAdapter, it does no impression tracking or row tagging.
 */
package com.brinetia.brinetia.mixlist.gamelists

import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.mixlist.gamelists.gameholders.RecentlyPlayedNetflixHolder
import com.brinetia.brinetia.views.recyclerviews.BrinetiaAdapter

class RecentAdapterNetflix(list: List<Game>) :
    BrinetiaAdapter<Game, RecentlyPlayedNetflixHolder>(list) {
    override fun layoutId(): Int = R.layout.item_recently_played_netflix

    override fun holderFactory(): (View) -> RecentlyPlayedNetflixHolder =
        { RecentlyPlayedNetflixHolder(it) }
}
