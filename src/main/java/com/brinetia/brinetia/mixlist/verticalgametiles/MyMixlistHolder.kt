/*
 * Shows the header row above the game tiles as either a plain title or a boost banner with a live
 * countdown. onBind reads game state from GameManager and the global campaign from CampaignManager
 * to pick the case. Only one CountDownTimer is held at a time, and onBind stops it before
 * choosing, so cancelTimer and onBind share that one field.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.utils.Timer

class MyMixlistHolder(view: View) : GameRowViewHolder(view), Timer {

    private var campaignTimer: CountDownTimer? = null
    private val title: TextView = view.findViewById(R.id.more_games_text)
    private val boostLayout: View = view.findViewById(R.id.boost_layout)
    private val timerText: TextView = view.findViewById(R.id.ends_in)

    override var disableImpressions: Boolean = true

    override fun cancelTimer() {
        campaignTimer?.cancel()
        campaignTimer = null
    }

    override fun onBind() {
        super.onBind()
        val hasPinnedGame = GameManager.getInstance().pinnedGame != null
        val nInstalled = GameManager.getInstance().numberOfGames
        val campaign = CampaignManager.getGlobalCampaign()
        val hasInstalls = GameManager.getInstance().hasInstalls()
        val hasDiscover = GameManager.getInstance().hasDiscover()
        // Stopping the old countdown first keeps a rebound row from having two timers writing to
        // timerText.
        campaignTimer?.cancel()
        campaignTimer = null
        // The header needs at least one game and at least one of installs, discover or a pinned
        // game, otherwise the title is hidden.
        if ((hasInstalls || hasDiscover || hasPinnedGame) && nInstalled > 0) {
            if (campaign != null && campaign.isValid()) {
                title.visibility = View.GONE
                boostLayout.visibility = View.VISIBLE
                // When the countdown finishes its callback swaps the banner back to the title, and
                // the return below skips the line that would hide boostLayout straight away.
                campaignTimer = CountDownFactory.getEventTimer(
                    itemView.context, timerText, campaign.timeRemaining(), itemView.context.getString(R.string.boost_ends_in),
                    { title.visibility = View.VISIBLE; boostLayout.visibility = View.GONE }
                ).start()
                return
            } else {
                title.visibility = View.VISIBLE
            }
        } else title.visibility = View.GONE
        boostLayout.visibility = View.GONE
    }
}
