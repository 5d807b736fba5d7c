/*
 * Holds a text and an emoji image string, read from the "text" and "emoji" keys of a JSON object.
 */
package com.brinetia.brinetia.mixlist.gamelists

import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject

class StringEmoji(data: JSONObject?) {
    var text: String = JSONParser.parseJSONString(data, "text")
    var emoji: String = JSONParser.parseJSONImageString(data, "emoji")
}
