/*
 * Keeps a process-wide, in-memory catalogue of games and the game lists built from them.
 * parseGames replaces both from a JSON payload. It builds the keep-playing list first, then the
 * server-sent lists, then the discover-weekly and boosted lists. Later calls change this shared
 * state in place: addInstalls and addKeepPlayingGame grow the keep-playing list, and
 * updateGameStats edits a Game object that the lists resolve back to. Lists hold pids, which are
 * turned back into games by matching packageNumber through getGameByPid.
 */
package com.brinetia.brinetia.mixlist.gamelists

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.timeplay.StatsBundle
import org.json.JSONObject

object GameListManager {

    /**
     * Games added through addGame stay unique by packageNumber, but parseGames appends here
     * directly without that check.
     */
    private val games = mutableListOf<Game>()
    private val lists = mutableListOf<GameList>()

    /**
     * The boosted list is held apart from lists, so getLists, getStandardLists and getListById
     * never return it.
     */
    private var boostedList: GameList? = null

    private var boostedStringEmoji: StringEmoji? = null

    private var discoverWeeklyStringEmoji: StringEmoji? = null
    /**
     * This title is reused when addKeepPlayingGame has to create the keep-playing list after
     * parsing.
     */
    private var keepPlayingStringEmoji: StringEmoji? = null

    private fun addGame(game: Game) {
        if(games.find { it.packageNumber == game.packageNumber } == null) {
            games.add(game)
        }
    }

    /**
     * Lists with no pids are dropped. Type "boost" overwrites the single boosted slot, and
     * anything else is appended, so lookups by type return the first match.
     */
    private fun addList(list: GameList) {
        if(list.pids.isNotEmpty()) {
            if(list.type == "boost") { boostedList = list }
            else { lists.add(list) }
        }
    }

    /**
     * Games are visited newest lpl first and appended to the end of the keep-playing list. Only
     * games the list reports as added are returned. Without a keep-playing list, games are still
     * registered but an empty list comes back.
     */
    fun addInstalls(games: List<Game>): List<Game> {
        val keepPlayingList = getKeepPlayingList()
        val addedGames = mutableListOf<Game>()

        for (game in games.sortedByDescending { it.lpl }) {
            addGame(game)
            if(keepPlayingList?.addPidEnd(game.packageNumber) == true) {
                addedGames.add(game)
            }
        }

        return addedGames
    }

    /**
     * Marks the game as just played and installed and stores its pid. It then adds the pid to the
     * keep-playing list and flags it dirty for KeepPlayingAdapter.notifyKeepPlaying. If no
     * keep-playing list exists, one is created holding only this game. An unknown pid changes
     * nothing.
     */
    fun addKeepPlayingGame(context: Context, pid: String) {
        val keepPlayingList = lists.find { gl -> gl.type == "kp" }
        val game = games.find { it.packageNumber == pid }

        game?.lpl = System.currentTimeMillis()
        game?.isInstall = true

        game?.run {
            PrefUtils.saveToPrefs("last_played_game", packageNumber)
        }

        if(keepPlayingList != null && game != null) {
            keepPlayingList.addPid(game.packageNumber)
            keepPlayingList.addDirty(game.packageNumber)
        }
        else {
            game?.run {
                val newKeepPlayingList = GameList.keepPlaying(
                    context,
                    listOf(this),
                    keepPlayingStringEmoji
                )
                addList(newKeepPlayingList)
            }
        }
    }

    fun clearDirty() { lists.forEach { it.clearDirty() } }

    fun clearGames() {
        games.clear()
        lists.clear()
        boostedList = null
        CampaignManager.clearCampaigns()
    }

    fun getBoostedList(): GameList? {
        // Pids are gathered first and removed after the loop, so the pids being iterated are not
        // modified mid-loop.
        val expiredGames = mutableListOf<String>().apply {
            val keys = boostedList?.pids ?: return@apply

            // Remove any games that are expired from this list
            for(key in keys) {
                val campaign = getGameByPid(key)?.campaign
                // A pid whose game is unknown counts as expired as well, so this getter trims the
                // stored boosted list on every call.
                if(campaign == null || campaign.isOver()) {
                    add(key)
                }
            }
        }

        boostedList?.removePids(expiredGames)

        return boostedList
    }

    fun getDiscoverWeeklyList(): GameList? {
        return lists.find { it.type == "dw" }
    }

    fun getGameByPid(pid: String): Game? {
        return games.find { it.packageNumber == pid }
    }

    /**
     * Pids with no matching game are skipped, so the result can be shorter than pids. A null list
     * yields an empty result. The non-empty games branch returns that collection instead of
     * resolving pids.
     */
    fun getGamesFromList(list: GameList?): List<Game> {
        val populatedGames = mutableListOf<Game>()
        list?.run {
            if (games.isNullOrEmpty()) {
                for (packageNumber in pids) {
                    getGameByPid(packageNumber)?.apply {
                        populatedGames.add(this)
                    }
                }
            } else {
                return games!!
            }
        }
        return populatedGames
    }

    fun getKeepPlayingList(): GameList? {
        return lists.find { it.type == "kp" }
    }

    fun getListById(id: String?): GameList? {
        // A null or empty id returns null without searching.
        return if (id.isNullOrEmpty()) {
            null
        } else {
            lists.find { it.id == id }
        }
    }

    fun getLists(): List<GameList> { return lists.toList() }

    /**
     * These are the games that are neither installed nor marked discover.
     */
    fun getMixlistGames(): List<Game> { return games.filter { !it.isInstall && !it.isDiscover } }

    fun getStandardLists(): List<GameList> {
        return lists.filter { gl -> gl.isStandardListType() }
    }

    fun parseGames(context: Context?, data: JSONObject?) {
        // A null payload leaves all current state untouched.
        if(data == null) { return }

        games.clear()
        lists.clear()

        val gamesArray = JSONParser.parseJSONArray(data, "games")
        for (index in 0 until gamesArray.length()) {
            JSONParser.parseJSONObject(gamesArray, index)?.apply {
                val game = Game(this)
                games.add(game)
            }
        }

        boostedStringEmoji      = StringEmoji(JSONParser.parseJSONObject(data, "bo_title"))
        keepPlayingStringEmoji  = StringEmoji(JSONParser.parseJSONObject(data, "kp_title"))
        discoverWeeklyStringEmoji = StringEmoji(JSONParser.parseJSONObject(data, "dw_title"))

        // It is built before the server lists, so it is the first "kp" entry that
        // getKeepPlayingList finds.
        val keepPlayingList = GameList.keepPlaying(context, games, keepPlayingStringEmoji)

        keepPlayingList.lastEvaluatedKey = JSONParser.parseJSONObject(data, "lastKey")
        addList(keepPlayingList)

        keepPlayingList.pids.firstOrNull()?.apply {
            // This is saving the last played game (first of kp games)
            PrefUtils.saveToPrefs("last_played_game", this)
        }

        val listsArray = JSONParser.parseJSONArray(data, "game_lists")
        for (index in 0 until listsArray.length()) {
            JSONParser.parseJSONObject(listsArray, index)?.apply {
                // Each list receives its position in the JSON array.
                val list = GameList(this, index)
                addList(list)
            }
        }

        // The below 2 categories will query the games list

        val discoverWeeklyList = GameList.discoverWeekly(context, games, discoverWeeklyStringEmoji)
        addList(discoverWeeklyList)

        val boostedList = GameList.boosted(context, games, boostedStringEmoji)
        addList(boostedList)

    }

    /**
     * An unknown pid is ignored. Besides the stats, lpl is reset to now, which affects the
     * addInstalls ordering.
     */
    fun updateGameStats(stats: StatsBundle, pid: String) {
        games.find { it.packageNumber == pid }?.apply {
            // Update stats, object(s) are passed by reference, so this will update for objects
            // in lists
            setGameValues(stats.getGameValue(), stats.getGameValueForLevel())
            gameLevel       = stats.gameLevel
            unlockTime      = stats.unlockTime
            lpl             = System.currentTimeMillis()
            unitsForLevel   = stats.unitsForLevel
            pxpForLevel     = stats.pxpForGameLevel
            totalUnitsAvailable = stats.totalUnitsAvailable
            maxGameLevel = stats.maxGameLevel
        }
    }

}
