/*
 * Holds one search category parsed from JSON: its tag, display text and emoji. getBundle carries
 * the tag and title under fixed keys.
 */
package com.brinetia.brinetia.game.search.models

import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject

open class Category(jsonCategory: JSONObject) : GameSearchItem {

    val tag = JSONParser.parseJSONString(jsonCategory, "tag")
    val title = JSONParser.parseJSONString(jsonCategory, "text")
    val emoji = JSONParser.parseJSONImageString(jsonCategory, "emoji")

    fun getBundle() = Bundle().apply {
        putString("TAG", tag)
        putString("TITLE", title)
    }
}
