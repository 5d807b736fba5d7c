/*
 * Shows a list of upcoming games with a countdown to when the list unlocks. Each bind reloads the
 * games from GameListManager. It then either shows the "available" text or starts a CountDownTimer
 * that writes into unlockTime and switches to the same text when it finishes. The holder keeps at
 * most one timer and cancels any earlier one before replacing it. cancelTimer also stops timers
 * owned by the rows inside the recycler.
 */
package com.brinetia.brinetia.mixlist.gamelists.listholders

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.mixlist.gamelists.GameList
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.mixlist.gamelists.ListHolder
import com.brinetia.brinetia.mixlist.gamelists.ListHolderAdapter
import com.brinetia.brinetia.mixlist.gamelists.gameholders.ComingSoonNetflixHolder
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.utils.Timer

class ComingSoonListHolder(view: View): ListHolder(view), Timer {

    private val unlockTime = view.findViewById<TextView>(R.id.new_playlist_text)
    /**
     * Held so rebinding or cancelTimer can stop a countdown that would otherwise keep writing into
     * a reused view.
     */
    private var timer: CountDownTimer? = null
    override fun getAdapter() = adapter

    private val adapter = object: ListHolderAdapter() {
        override fun layoutId() = R.layout.item_coming_soon_netflix
        override fun holderFactory(): (View) -> ComingSoonNetflixHolder = { view: View -> ComingSoonNetflixHolder(view) }
    }
    init {
        view.findViewById<View>(R.id.made_for_text).visibility = View.GONE

        recycler.adapter = adapter
    }
    
    override fun cancelTimer() {
        timer?.cancel()
        timer = null
        // Also stops timers in the child rows, not just this holder's own countdown.
        Timer.cancelAllTimerViews(recycler)
    }

    override fun onBind(item: GameList) {
        super.onBind(item)
        adapter.setAdapterItems(GameListManager.getGamesFromList(item))
        adapter.notifyDataSetChanged()

        val timeTillUnlock = item.getTimeUntilUnlock()
        // Only a negative time counts as unlocked. Zero still starts a countdown, whose finish
        // lambda sets the same text.
        if (timeTillUnlock < 0) {
            timer?.cancel()
            timer = null
            unlockTime.text = itemView.context.getString(R.string.new_games_available)
        } else {
            // The old timer is cancelled before replacement, so two timers never write to
            // unlockTime at once.
            timer?.cancel()
            timer = CountDownFactory.getEventTimer(itemView.context,
                unlockTime, timeTillUnlock,
                itemView.context.getString(R.string.discover_weekly_counter)) {
                unlockTime.text = itemView.context.getString(R.string.new_games_available)
            }
            timer?.start()
        }
    }
}
