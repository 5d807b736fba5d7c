package com.brinetia.brinetia.campaigns

import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject
import java.io.Serializable

/**
 * A unit boost: while it runs, a game's unit multiplier is raised by mult. A global campaign boosts
 * every game; any other belongs to the game whose "camp" object it came from.
 *
 * JSON: camp_id, mult (boost added to the multiplier), end (ms epoch), title, expl.
 */
class Campaign(json: JSONObject, private val global: Boolean) : Serializable {
    val campID: String = JSONParser.parseJSONString(json, "camp_id")
    private val boost: Double = json.optDouble("mult", 0.0)
    private val endTime: Long = JSONParser.parseJSONLong(json, "end", 0L)
    val campTitle: String = JSONParser.parseJSONString(json, "title")
    val campExplanation: String = JSONParser.parseJSONString(json, "expl")

    fun isGlobal(): Boolean = global

    fun timeRemaining(): Long = (endTime - System.currentTimeMillis()).coerceAtLeast(0L)

    fun isOver(): Boolean = timeRemaining() <= 0L

    /** A campaign counts while it has an id, a boost and time left. */
    fun isValid(): Boolean = campID.isNotEmpty() && boost > 0 && !isOver()

    fun getAdjustedMultiplier(base: Double): Double = if (isValid()) base + boost else base
}
