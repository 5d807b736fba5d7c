package com.brinetia.brinetia.impressions

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.search.models.SearchGameQuery
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaParams
import java.util.UUID

object ImpressionManager {
    /**
     * Class that sends Impression requests and manages [ImpressionId] uuid's.
     * Stores a map of every [Impression] for each game id and sends the impressions,
     * per-session.
     */
    private const val SESSION_NOT_STARTED = -1L

    /**
     * 60 seconds; an id younger than this is reused instead of sending a new link.
     */
    private const val IMPRESSION_WAIT = 60_000L // length of time valid for an impression link
    private const val IMPRESSION_ID_MACRO = "(impression_id)"

    const val MINIMUM_VIEWED_AREA = 0.5f // want to see at least this much of the view to count

    /**
     * Only pid is in the primary constructor, so equality ignores id and time; both are fixed when
     * the object is built.
     */
    private data class ImpressionId(val pid: String) { // the unique identifier for an impression link
        val id = UUID.randomUUID().toString()
        val time = System.currentTimeMillis()

        /**
         * Created at time t, the id is valid up to but not including t + 60000.
         */
        fun isValid(): Boolean { // a link is valid for IMPRESSION_WAIT milliseconds
            return System.currentTimeMillis() < time + IMPRESSION_WAIT
        }

        override fun toString(): String {
            return "ImpressionId(pid=$pid)"
        }
    }

    private val impressionIds: MutableMap<String, ImpressionId> = mutableMapOf() // stores impression ids for games. we don't need to use them again if the id is still valid.

    private data class Impression @JvmOverloads constructor( // contains the number of impressions and where these came from
        var count: Int = 0,
        val impressionInfo: MutableSet<ImpressionListData> = mutableSetOf()
    ) {
        /**
         * Add another impression with the data contained in an [ImpressionListData]
         */
        fun impress(row: Int, col: Int? = null, title: String?, searchQuery: SearchGameQuery? = null) {
            // Count goes up on every call, but the set keeps one entry per distinct triple, so
            // count can exceed the number of entries.
            count += 1
            impressionInfo.add(Triple(Pair(row, col), title, searchQuery))
        }

        // Title is printed only with a column, and a search query only when there is no column,
        // e.g. count 2 at row 1, column 3, title x gives {count:2,data:[{r:1,c:3,ti:x}]}.
        override fun toString() =
            "{" +
                "count:${count}," +
                "data:${impressionInfo.joinToString(prefix = "[", postfix = "]") { (colRow, title, searchQuery) ->
                    val (row, col) = colRow
                    buildString {
                        append("{")
                        if (col != null) {
                            append("r:$row,c:$col,ti:$title")
                        } else if (searchQuery != null) {
                            append("r:$row,$searchQuery")
                        } else {
                            append("r:$row")
                        }
                        append("}")
                    }
                }}" +
            "}"

    }
    /**
     * Insertion order keeps games in first-seen order in bundles and params.
     */
    private val impressions: LinkedHashMap<String, Impression> = linkedMapOf() // stores the number of impressions for each game. reset after sending.
    private var sessionStart = SESSION_NOT_STARTED // Time marker of when the session starts; every impression after this will be sent for the session.

    /**
     * Every bundle holds start and end plus at most 23 game keys (25 keys total), e.g. 50 games
     * give bundles of 23, 23 and 4.
     */
    private fun getImpressionBundles(): List<Bundle> { // chunked by 25 for Analytics, will include the start/end times in each bundle
        var stub = Bundle()
        val bundles = mutableListOf<Bundle>()
        val start = sessionStart.toString()
        val end = System.currentTimeMillis().toString()
        stub.apply {
            putString("start",start)
            putString("end",end)
        }.also { bundles.add(it) }
        impressions.forEach { (key, value) ->
            // keys are "o_" followed by the game key, values are the impression data cut to 100 characters
            val subKey = "o_$key"
            var impressionValue = value.toString()
            // The cut can fall mid-entry, so the stored text may end without closing braces.
            if (impressionValue.length > 100) {
                impressionValue = impressionValue.substring(0, 100)
            }
            // size() includes start and end, so the limit of 25 covers them too.
            if (stub.size() < 25) stub.apply {
                putString(subKey,impressionValue)
            }
            else {
                stub = Bundle().apply {
                    putString("start",start)
                    putString("end",end)
                    putString(subKey,impressionValue)
                    bundles.add(this)
                }
            }
        }
        return bundles
    }
    private fun getImpressionParams(): BrinetiaParams {
        // Keys are quoted so that after the = to : swap the map reads like {"a_b":3}.
        val impressionValues = impressions.map { (key,value) ->
            Pair("\"$key\"", value.count)
        }.toMap()
        val impressionParam = BrinetiaParams().apply {
            add("imp",impressionValues.toString().replace("=",":"))
            add("start", sessionStart.toString())
            add("end", System.currentTimeMillis().toString())
        }
        return impressionParam
    }

    private fun insertImpressionId(link: String, impressionId: String): String =
        link.replace(IMPRESSION_ID_MACRO,impressionId)

    private fun sendAnalytics(context: Context) {
        val bundles = getImpressionBundles()
        for (bundle in bundles) {
            Analytics.logEvent("IMPRESSIONS_FOR_SESSION",bundle,context)
        }
    }

    @Synchronized
    fun addImpression( // adds an impression to be 'recorded' for a given game key
        gameId: String,
        data: ImpressionListData
    ) {
        // The session begins at the first impression after a reset.
        if (sessionStart == SESSION_NOT_STARTED) sessionStart = System.currentTimeMillis()

        val impressionData = impressions[gameId] ?: Impression().apply {
            impressions[gameId] = this
        // if we haven't already registered an impression for the game key, create a new one
        }
        val tableRow = data.first
        impressionData.impress(tableRow.first, tableRow.second, data.second, data.third)
        Log.d("imp","Impression tracked for game $gameId, impression $impressionData")
    }
    /**
     * With a null context the app context is used; if that is also null, nothing is sent and
     * impressions are kept.
     */
    @Synchronized
    fun endSession(context: Context?) {
        if (context == null) {
            AppManager.getContext()?.let { endSession(it) }
            return
        }

        // Impressions recorded without a session start are dropped unsent.
        if (impressions.isEmpty() || sessionStart == SESSION_NOT_STARTED) {
            if (impressions.isEmpty()) return
            impressions.clear()
            return
        }
        Log.d("imp","Sending impressions and clearing. $impressions}")

        // Both sends read the impressions map, so they must run before it is cleared.
        sendAnalytics(context)
        CommunicationManager.getInstance(context).trackImpressions(context, getImpressionParams())
        impressions.clear()
        // Reset so the next addImpression starts a new session.
        sessionStart = -1
    }

    /**
     * The stored id is used whatever its age; without one the link comes back unchanged.
     */
    fun impressLink(link: String, pid: String): String {
        return impressionIds[pid]?.let { // if there is an impression id for the game, replace the placeholder with it
            link.replace(IMPRESSION_ID_MACRO, it.id)
        } ?: link // otherwise leave it as-is
    }

    fun sendImpressionLink(context: Context, pid: String) {
        GameManager.getInstance().getGame(pid)?.let { game ->
            if (game.impressionUrl.isEmpty()) return // let's not try to send a request if it doesn't exist
            // At most one request per pid within the validity window.
            if (impressionIds[pid]?.isValid() == true)
                return // if the link is still valid, don't send another one.
            // otherwise create a new impression id and send the link with it
            with(ImpressionId(pid)) {
                // The id is stored before the request, so a failed request still blocks another
                // for 60 seconds.
                impressionIds[pid] = this
                val link = insertImpressionId(game.impressionUrl, id)
                CommunicationManager.getInstance().impress(link, BrinetiaCallback(context, true))
            }
        }
    }
}
