/*
 * Models one avatar image: a shared prefix plus its own suffix form the URL, and the JSON
 * constructor sets a level threshold and purchase flags that isLocked weighs against a user.
 */
package com.brinetia.brinetia.avatars

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.user.User
import org.json.JSONObject

class Avatar()
{
    var pfx = ""
    var sfx = ""

    var name = ""
    var desc = ""
    var unlockAt = 0
    var buy = false
    var paid = false

    constructor(pfx: String, sfx: String) : this()
    {
        this.pfx = pfx
        this.sfx = sfx
    }

    constructor(pfx: String, json: JSONObject) : this()
    {
        this.pfx = pfx
        this.sfx = JSONParser.parseJSONString(json, "url")

        val unl = JSONParser.parseJSONInteger(json, "unl")
        val paid = JSONParser.parseJSONInteger(json, "paid")
        // A positive unl is a level threshold, and -1 marks a buyable avatar with unlockAt left at
        // 0; for example, unl 5 gives unlockAt 5 and buy false, while unl -1 gives unlockAt 0 and
        // buy true.
        unlockAt = if (unl > 0) unl else 0
        buy = unl == -1
        this.paid = paid == 1
        name = JSONParser.parseJSONString(json, "name")
        desc = JSONParser.parseJSONString(json, "desc")
    }

    val url: String
        get()
        {
            return pfx + sfx
        }

    fun isLevelLocked(user: User): Boolean
    {
        return user.playerLevel < unlockAt
    }

    fun isPayLocked(): Boolean
    {
        return buy && !paid
    }

    fun isLocked(user: User?): Boolean
    {
        // With no user the avatar always counts as locked.
        if (user == null)
            return true

        return isLevelLocked(user) || isPayLocked()
    }
}
