package com.brinetia.brinetia.game

import android.os.AsyncTask
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.common.stringutils.JSONParser
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.util.LinkedList

/**
 * Parses the games of a fetchgames reply off the main thread: execute(data, callback).
 *
 * The games are split into keep playing (installed), discover weekly and the more-games offers;
 * a game is new when the previous fetch did not have it (and stays new for NEW_DURATION). Back on
 * the main thread the lists go to GameManager, the campaigns to CampaignManager, a pinned game is
 * chosen, and the callback gets the more games.
 */
@Suppress("DEPRECATION")
class GameParser : AsyncTask<Any?, Void, GameParser.Result?>() {
    class Result(
        val keepPlaying: List<Game>,
        val discover: List<Game>,
        val more: ArrayList<Game>,
        val all: List<Game>,
        val globalCampaign: Campaign?
    )

    private var callback: BrinetiaCallback? = null

    override fun doInBackground(vararg params: Any?): Result? {
        callback = params.getOrNull(1) as? BrinetiaCallback
        val data = params.getOrNull(0) as? JSONObject ?: return null
        return try {
            parse(data)
        } catch (e: Exception) {
            null
        }
    }

    override fun onPostExecute(result: Result?) {
        val callback = callback ?: return
        if (result == null) {
            callback.onFailure(ErrorResponses.PARSE_GAMES_ERROR)
            return
        }
        val gameManager = GameManager.getInstance()
        gameManager.addKeepPlayingGames(result.keepPlaying)
        gameManager.addDiscoverWeeklyGames(result.discover)
        gameManager.addMoreGames(result.more)
        CampaignManager.setCampaigns(result.globalCampaign, result.all)
        gameManager.rotatePinnedGame()
        callback.onSuccess(result.more)
    }

    private fun parse(data: JSONObject): Result {
        val all = ArrayList<Game>()
        val gamesJSON = JSONParser.parseJSONArray(data, "games")
        for (i in 0 until gamesJSON.length()) {
            val json = JSONParser.parseJSONObject(gamesJSON, i) ?: continue
            GameManager.addGame(all, Game(json))
        }

        markNewGames(all)

        val keepPlaying = all.filter { it.isInstall }.toMutableList()
        sortListByTime(keepPlaying)
        val discover = all.filter { it.isDiscover && !it.isInstall }
        val more = ArrayList(all.filter { !it.isInstall && !it.isDiscover })

        val seen = LinkedHashSet(PrefUtils.getStringList(GameManager.ALL_GAMES_SEEN_KEY))
        all.forEach { seen.add(it.packageNumber) }
        PrefUtils.saveList(GameManager.ALL_GAMES_SEEN_KEY, seen.toList())

        val globalCampaign = JSONParser.parseJSONObject(data, "camp")?.let { Campaign(it, true) }
        return Result(keepPlaying, discover, more, all, globalCampaign)
    }

    /**
     * A game is new when an earlier fetch exists that did not list it, and stays new for
     * NEW_DURATION after it was first seen.
     */
    private fun markNewGames(games: List<Game>) {
        val previous: LinkedList<SaveGame>? = PrefUtils.getGenericList(GameManager.LAST_FETCH_GAMES_KEY,
            object : TypeToken<LinkedList<SaveGame>>() {})
        val now = System.currentTimeMillis()
        val saved = LinkedList<SaveGame>()
        for (game in games) {
            val old = SaveGame.get(previous, game.packageNumber)
            val entry = SaveGame(game.packageNumber)
            if (old == null) {
                entry.isNew = !previous.isNullOrEmpty()
            } else {
                entry.firstSeen = old.firstSeen
                entry.isNew = old.isNew && now - old.firstSeen < NEW_DURATION
            }
            game.isNew = entry.isNew
            saved.add(entry)
        }
        PrefUtils.saveList(GameManager.LAST_FETCH_GAMES_KEY, saved)
    }

    companion object {
        private const val NEW_DURATION = 2 * 24 * 60 * 60 * 1000L

        /**
         * Sorts in place, the most recently played first.
         */
        @JvmStatic
        fun sortListByTime(games: MutableList<Game>) {
            games.sortWith(compareByDescending<Game> { maxOf(it.lpl, it.lastPlayed) })
        }

        /**
         * Pins the first game of the list that may be pinned (an offer with a pin image).
         */
        @JvmStatic
        fun setPinnedGame(games: List<Game>) {
            val pinned = games.firstOrNull { !it.isInstall && !it.pinUrl.isNullOrEmpty() }
            GameManager.getInstance().setPinnedGame(pinned)
        }
    }
}
