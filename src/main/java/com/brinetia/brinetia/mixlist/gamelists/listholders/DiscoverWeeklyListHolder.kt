/*
 * Shows a row of weekly-discover game cards with a caption naming the local user and a countdown
 * to the next playlist. One adapter is created with the holder and attached to the recycler view
 * at construction. Each bind replaces the adapter's items from GameListManager, restarts the
 * countdown and refreshes the caption. Because the holder implements Timer, cancelTimer stops its
 * own countdown and then the timers in the row's card views.
 */
package com.brinetia.brinetia.mixlist.gamelists.listholders

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.mixlist.gamelists.GameList
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.mixlist.gamelists.ListHolder
import com.brinetia.brinetia.mixlist.gamelists.ListHolderAdapter
import com.brinetia.brinetia.mixlist.gamelists.gameholders.DiscoverWeeklyNetflixHolder
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.Timer

class DiscoverWeeklyListHolder(view: View) : ListHolder(view), Timer {
    private val adapter = object : ListHolderAdapter() {
        override fun layoutId() = R.layout.item_game_card_netflix_discover_weekly

        override fun holderFactory(): (View) -> DiscoverWeeklyNetflixHolder = { view: View -> DiscoverWeeklyNetflixHolder(view) }
    }
    private val madeFor: TextView = view.findViewById(R.id.made_for_text)
    private val newPlaylist: TextView = view.findViewById(R.id.new_playlist_text)

    /**
     * Keeps the running countdown so a rebind or cancelTimer can stop it before another starts;
     * null while none runs.
     */
    private var timer: CountDownTimer? = null

    init {
        recyclerView.adapter = adapter
    }

    override fun getAdapter(): ListHolderAdapter {
        return adapter
    }

    override fun cancelTimer() {
        timer?.cancel()
        timer = null
        // Also clears timers held by the card views inside the recycler view, not only this
        // holder's countdown.
        Timer.cancelAllTimerViews(recyclerView)
    }

    override fun onBind(item: GameList) {
        super.onBind(item)
        getAdapter().setAdapterItems(GameListManager.getGamesFromList(item))
        getAdapter().notifyDataSetChanged()
        val timeUntil = GameManager.getInstance().timeUntilNewPlaylist

        // A negative time clears the countdown text and leaves no timer; zero or more starts a new
        // countdown.
        if (timeUntil < 0) {
            timer?.cancel()
            timer = null
            newPlaylist.text = ""
        } else {
            // Holders are rebound, so the old countdown is cancelled first; otherwise two timers
            // would write into the same TextView.
            timer?.cancel()
            timer = CountDownFactory.getEventTimer(itemView.context, newPlaylist, timeUntil,
                    itemView.context.getString(R.string.new_playlist_lower), true, true, false, null)
            timer?.start()
        }

        // With no local user the caption keeps whatever text it already had.
        UserManager.localUser()?.apply {
            madeFor.text = StringHelper.insertString(itemView.context.getString(R.string.made_for_lower), name)
        }
    }
}
