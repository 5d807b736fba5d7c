/*
 * Holds the game list shared by the picker screen and decides whether that screen should appear.
 * parseGames appends games from JSON and reads the minimum pick count. The adapter reads
 * gamesByCategory, and the selection state on each Game comes back through pickedGames and
 * numberOfPickedGames. choicesMade is set by skipping or submitting and reset when parsing yields
 * games. Together with the feature flag and the counts, it decides shouldShowGamePicker.
 */
package com.brinetia.brinetia.gamepicker

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.utils.FeatureManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object GamePickerManager {
    private const val SYSTEM = "system"
    private var choicesMade = false
    private val games = mutableListOf<Game>()

    /**
     * Read once, when the object is first used.
     */
    private val gamePickerEnabled = FeatureManager.checkEnabled("game_picker")

    /**
     * Rebuilt on every access. Categories are lowercased so "Word" and "word" merge, games in
     * "system" are left out, and the map keeps the order in which categories first appear.
     */
    val gamesByCategory: Map<String, List<Game>>
        get() {
            val hashmap = LinkedHashMap<String, List<Game>>()

            for (gameData in games) {
                val category: String = gameData.categoryEnglish.lowercase(Locale.getDefault())
                if (category != SYSTEM) {
                    val subList = hashmap[category]?.toMutableList() ?: ArrayList<Game>()
                    subList.add(gameData)
                    hashmap[category] = subList
                }
            }

            return hashmap
        }

    val numberOfGames
        get() = games.size

    /**
     * Builds a new array on each call by filtering the selected games.
     */
    val numberOfPickedGames
        get() = pickedGames.length()

    val pickedGames: JSONArray get() = JSONArray().apply {
        val pickedList = games.filter { it.selected }

        pickedList.forEach {
                put(it.packageNumber)
            }
    }

    var minimumPick = 1
        private set

    fun clear() {
        GamePickerManager.choicesMade = true
        GamePickerManager.games.clear()
    }

    fun parseGames(gamesJSON: JSONObject?) {
        // Appends to the existing list; earlier games are not cleared.
        JSONParser.parseJSONArray(gamesJSON, "games")
            .let { gameArray ->
                for (i in 0 until gameArray.length()) {
                    GamePickerManager.games.add(Game(JSONParser.parseJSONObject(gameArray, i)))
                }
            }

        /* Choices are still pending if we have games */
        if (GamePickerManager.games.size > 0) {
            choicesMade = false
        }

        gamesJSON.let {
            minimumPick = JSONParser.parseJSONInteger(gamesJSON, "min_picks")
        }
    }

    fun setChoicesMade() {
        choicesMade = true
    }

    fun shouldShowGamePicker(): Boolean {
        // The picker needs strictly more games than required picks: with minimumPick 3, three
        // games hide it and four games show it.
        return gamePickerEnabled && !GamePickerManager.choicesMade && minimumPick >= 1 && GamePickerManager.games.size > minimumPick
    }

    open class GamePickerItem

    class GamePickerHeader(val picks: Int): GamePickerItem()

    class GamePickerRow(val category: String, val gameOne: Game?, val gameTwo: Game?, val gameThree: Game?): GamePickerItem()
}
