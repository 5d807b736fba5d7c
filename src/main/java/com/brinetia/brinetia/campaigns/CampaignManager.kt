package com.brinetia.brinetia.campaigns

import com.brinetia.brinetia.game.Game

/**
 * The running boosts of the last game fetch: the global campaign, if any, and the games boosted by
 * their own campaign. dirtyCampaigns holds the pids whose boost ended since the lists were last
 * drawn, so the boosted rows can drop them.
 */
object CampaignManager {
    private var globalCampaign: Campaign? = null
    private val boostedGames = mutableListOf<Game>()
    private val dirty = mutableListOf<String>()

    val campaignGames: List<Game>
        get() = boostedGames.toList()

    val dirtyCampaigns: List<String>
        get() = dirty.toList()

    fun getGlobalCampaign(): Campaign? = globalCampaign?.takeIf { it.isValid() }

    /**
     * Called by the game parser with the global campaign and every fetched game.
     */
    fun setCampaigns(global: Campaign?, games: List<Game>) {
        globalCampaign = global
        boostedGames.clear()
        boostedGames.addAll(games.filter { shouldGameBeInBoostedList(it) })
        dirty.clear()
    }

    fun clearCampaigns() {
        globalCampaign = null
        boostedGames.clear()
        dirty.clear()
    }

    /**
     * Drops the games whose boost has ended, marking them dirty.
     */
    fun cleanCampaignGames() {
        val ended = boostedGames.filter { it.campaign?.isValid() != true }
        boostedGames.removeAll(ended)
        ended.forEach { if (!dirty.contains(it.packageNumber)) dirty.add(it.packageNumber) }
    }

    /** A game is listed as boosted while its own (not the global) campaign runs. */
    fun shouldGameBeInBoostedList(game: Game): Boolean {
        val campaign = game.campaign ?: return false
        return !campaign.isGlobal() && campaign.isValid()
    }

    fun numberOfBoostedCampaigns(): Int =
        boostedGames.mapNotNull { it.campaign?.takeIf { c -> c.isValid() }?.campID }.distinct().size
}
