package com.brinetia.brinetia.mixlist.gamelists

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.main.banner.BannerManager
import java.util.UUID
import org.json.JSONObject

/**
 * GameLists displays [Game] objects in the MixList
 */
open class GameList(data: JSONObject?, val listPosition : Int) {

    companion object {
        /**
         * Types of lists
         */
        const val SIMILAR_GAMES = "sim"
        const val BECAUSE_YOU_PLAYED = "bec"
        const val CATEGORY = "cat"
        const val TRENDING_NOW = "trend"
        const val POPULAR = "pop"
        const val TAG = "tag"
        const val NEW_RELEASE = "new"
        const val BRINETIA_FAVORITE = "mist"
        const val NEW_ARRIVAL = "arr"
        const val COMING_SOON = "soon"
        const val BOOSTED = "boost"
        const val DISCOVER_WEEKLY = "dw"
        const val KEEP_PLAYING = "kp"

        const val LIST_ARG = "GAME_LIST_ARG"

        /**
         * Returns a [GameList] containing the games that
         * [CampaignManager] puts in the boosted list
         */
        fun boosted(context : Context?, games : List<Game>, title : StringEmoji?) : GameList {
            // Null data leaves title, emoji, type, large and unlock at the parser defaults and
            // both lists empty; -1 means no list position.
            var list = GameList(null, -1)
            // Uses the supplied text when non-empty, otherwise the string resource, and "" when
            // there is also no context.
            list.title = title?.text?.takeIf { it.isNotEmpty() && title != null } ?: context?.getString(R.string.boosted_games) ?: ""
            list.emoji = title?.emoji ?: ""
            list.type = BOOSTED

            for(game in games){
                if(CampaignManager.shouldGameBeInBoostedList(game))
                    list.pids.add(game.packageNumber)
            }

            return list
        }


        /**
         * Returns a [GameList] containing all of the user's
         * uninstalled Discover Weekly games
         */
        fun discoverWeekly(context: Context?, games : List<Game>, title: StringEmoji?) : GameList {
            var list = GameList(null, -1)
            list.title = title?.text?.takeIf { it.isNotEmpty() && title != null } ?: context?.getString(R.string.discover_weekly) ?: ""
            list.emoji = title?.emoji ?: ""
            list.type = DISCOVER_WEEKLY

            for(game in games){
                // Only discover games that are not installed are listed, so installing one drops
                // it on the next build.
                if(!game.isInstall && game.isDiscover) {
                    list.pids.add(game.packageNumber)
                }
            }

            return list
        }

        /**
         * Returns a [GameList] containing all of the user's
         * installed games, sorted in descending order
         */
        fun keepPlaying(context: Context?, games: List<Game>, title: StringEmoji?): GameList {
            val list = GameList(null, -1)
            list.title = title?.text?.takeIf { it.isNotEmpty() && title != null }
                ?: context?.getString(R.string.keep_playing) ?: ""
            list.emoji = title?.emoji ?: ""
            list.type = KEEP_PLAYING

            // Sorting before filtering keeps the most recently played installed game first, at
            // index 0 of pids.
            games.sortedByDescending { it.lastPlayed }.forEach { game ->
                if (game.isInstall) {
                    list.pids.add(game.packageNumber)
                }
            }

            return list
        }
    }

    /**
     * List item holding a banner
     */
    class GameListBanner(val banner : BannerManager.Banner) : GameList(null, -1)

    class MixlistTitle() : GameList(null, -1)

    /**
     * List item holding a single [Game]
     */
    abstract class SingleGameList(game : Game) : GameList(null, -1) {
        val game = game
    }

    class PinnedGame(game : Game) : SingleGameList(game)

    class MixlistGame(game: Game) : SingleGameList(game)

    class InviteSpecial() : GameList(null, -1)
    class BonusUnitsCard() : GameList(null, -1)

    /**
     * Identifier for the list, a random UUID by default
     */
    var id : String = UUID.randomUUID().toString()

    /**
     * Title for list
     */
    var title: String = JSONParser.parseJSONString(data, "title")

    /**
     * Emoji img for list
     */
    var emoji : String = JSONParser.parseJSONImageString(data, "emoji")

    /**
     * Type for list
     */
    var type: String = JSONParser.parseJSONString(data, "type")

    /**
     * Bool showing if the list should show Large
     */
    var large = JSONParser.parseJSONBoolean(data, "large")

    /**
     * Millisecond timestamp for when the list should unlock
     */
    val unlock = JSONParser.parseJSONLong(data, "unlock", 0)

    /**
     * List of Pids in list
     */
    internal val pids = mutableListOf<String>()

    /**
     * List of games in list
     */
    internal val games = mutableListOf<Game>()


    /**
     * List of dirty Pids in list
     */
    private val dirty = mutableListOf<String>()

    /**
     * Used to handle list pagination
     */
    var lastEvaluatedKey : JSONObject? = null

    /**
     * Stores the scroll position of the list
     */
    var scrollState : Parcelable? = null


    /**
     * Property initializers and init blocks run in declaration order, so pids and games must stay
     * declared above this block or they would still be null when filled here.
     */
    init {
        // Adds Pids to list
        val jsonArray = JSONParser.parseJSONArray(data, "pids")
        for (j in 0 until jsonArray.length()) {
            pids.add(JSONParser.parseJSONString(jsonArray, j))
        }

        // Adds games to list
        val gamesArray = JSONParser.parseJSONArray(data, "games")
        for (j in 0 until gamesArray.length()) {
            games.add(Game(JSONParser.parseJSONObject(gamesArray, j)))
        }
    }

    /**
     * Retrieves Game's position in list
     */
    fun getGamePosition(game: Game): Int {
        // Gives -1 when the game's package number is not in pids, and that -1 is put into the
        // bundle as GAME_POSITION.
        return getPids().indexOf(game.packageNumber)
    }

    /**
     * Returns the [Game]'s bundle
     *
     * Adds the list's data to the bundle
     */
    fun getListBundle(game: Game) : Bundle {
        return game.getGameBundle().apply {
            putInt("LIST_POSITION", listPosition)
            putInt("GAME_POSITION", getGamePosition(game))
            putString("LIST_TYPE", type)
            putString("LIST_TITLE", title)
        }
    }

    /**
     * Returns List of [pids]
     */
    fun getPids() : List<String> {
        // Returns a copy, so callers cannot change the list's pids except through the methods
        // below.
        return pids.toList()
    }

    /**
     * Returns List of [games]
     */
    fun getGames() : List<Game> {
        return games.toList()
    }

    /**
     * Returns List of [dirty] [pids]
     */
    fun getDirty() : List<String> {
        return dirty.toList()
    }

    /**
     * Checks if current list is a standard list type
     */
    fun isStandardListType() : Boolean {
        // BOOSTED, DISCOVER_WEEKLY and KEEP_PLAYING are left out, so lists built by the companion
        // factories are never standard.
        return listOf(SIMILAR_GAMES, BECAUSE_YOU_PLAYED, CATEGORY, TRENDING_NOW, POPULAR, TAG, NEW_RELEASE, BRINETIA_FAVORITE, NEW_ARRIVAL, COMING_SOON).contains(this.type)
    }

    /**
     * Removes the given pids from [pids]
     */
    fun removePids(pids : List<String>){
        // Removes every occurrence of each given pid; pids not in the list are ignored.
        this.pids.removeAll(pids)
    }

    /**
     * Adds a Pid to the beginning of the pids of the list
     * If already in [pids], removes and re-inserts
     */
    fun addPid(pid : String){
        // Moving an existing pid to the front keeps this call from creating a duplicate.
        if(pids.contains(pid)){
            pids.removeAt(pids.indexOf(pid))
        }
        pids.add(0, pid)
    }

    /**
     * Adds a Pid to the end of the pids of the list
     * If already in [pids], does nothing
     */
    fun addPidEnd(pid : String) : Boolean {
        // Returns true only when the pid was appended, so callers can tell new entries from
        // existing ones.
        if(!pids.contains(pid)){
            pids.add(pid)
            return true
        }
        return false
    }

    /**
     * Adds [pid] to [dirty] Pids list
     */
    fun addDirty(pid : String) {
        // Each pid is kept at most once until clearDirty.
        if(!dirty.contains(pid)){
            dirty.add(pid)
        }
    }

    /**
     * Clears [dirty] Pids list
     */
    fun clearDirty(){
        dirty.clear()
    }

    /**
     * Returns the milliseconds left until [unlock],
     * if [System.currentTimeMillis] is less than [unlock]
     *
     * Otherwise returns -1
     */
    fun getTimeUntilUnlock() : Long {
        val currentTimestamp = System.currentTimeMillis()
        // With unlock at now + 5000 this gives 5000; with the default unlock of 0 it is negative
        // and -1 is returned.
        val timeUntil = unlock - currentTimestamp

        // A remaining time of exactly 0 is treated as unlocked.
        return if(timeUntil > 0){
            timeUntil
        } else {
            -1
        }
    }
}
