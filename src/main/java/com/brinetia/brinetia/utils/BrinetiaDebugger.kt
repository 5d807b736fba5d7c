/*
 * Keeps a capped, newest-first list of JSON debug events per type in preferences. storeEvent
 * stamps an event with the time, prepends it to the stored list for its type and saves the list
 * back; prettyPrintList reads that same list and prints each entry with its date.
 */
package com.brinetia.brinetia.utils

import com.google.gson.reflect.TypeToken
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.PrefUtils
import org.json.JSONObject
import java.util.Date

/**
 * Class to help debugging and handling the storing and retrieval of debug info
 */

object BrinetiaDebugger {
    private const val MAX_LIST_SIZE = 1000
    private const val DEBUGGER_PREFIX = "debugger_"

    // TODO: This can be an enum
    const val TYPE_FOREGROUND_NOTI = "tfn"

    /**
     * The key is DEBUGGER_PREFIX plus type; a null result from preferences becomes an empty
     * mutable list.
     */
    private fun getEventList(type: String): MutableList<JSONObject> {
        return PrefUtils.getGenericList(DEBUGGER_PREFIX + type, object : TypeToken<ArrayList<JSONObject>>() {}) ?: mutableListOf()
    }

    fun prettyPrintList(type: String) {
        val list = getEventList(type)
        println("Debug events in reverse chronological order for event type: $type")
        for (item in list) {
            val time = JSONParser.parseJSONLong(item, "time", 0L)
            println("Debug events DATE: ${Date(time)}")
            println("Debug events JSON: $item")
        }
        println("Debug events finished printing for event type: $type")
    }

    fun storeEvent(event: JSONObject, type: String) {
        // Mutates the caller's object and overwrites any time field it already had.
        event.put("time", System.currentTimeMillis())
        val list = getEventList(type)
        list.add(0, event)
        // Because new events go in at index 0, the last element is the oldest, so dropping it
        // keeps at most 1000 entries.
        if (list.size > MAX_LIST_SIZE) list.removeAt(list.lastIndex)
        PrefUtils.saveList(DEBUGGER_PREFIX + type, list)
    }
}
