/*
 * Rebuilds a single in-memory avatar list from a JSON payload and serves lookups from it.
 * parseAvatars orders the list as free sfx entries, then lck entries the local user has unlocked
 * by level, then paid purchasable ones, then every still-locked entry. The grouping reflects the
 * user when parsing runs, so it needs rerunning after level or purchase changes; with no local
 * user, every lck entry lands in the locked group.
 */
package com.brinetia.brinetia.avatars

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.user.UserManager
import org.json.JSONObject

object AvatarManager
{
    private val avatarList = mutableListOf<Avatar>()

    val avatars: List<Avatar>
        get()
        {
            return avatarList
        }

    fun clearAvatars()
    {
        avatarList.clear()
    }

    fun getAvatarByURL(url: String): Avatar?
    {
        return avatarList.firstOrNull { it.url == url }
    }

    fun getAvatarsForDisplay(): List<Avatar>
    {
        val returnList = avatarList.toMutableList()
        // Pads a copy with a blank Avatar at each end, leaving the shared list unchanged.
        returnList.add(0, Avatar())
        returnList.add(Avatar())
        return returnList
    }

    fun isPurchased(name: String): Boolean
    {
        // Matches by name, and only buyable avatars that are paid count.
        return avatarList.any { it.name == name && it.buy && it.paid }
    }

    fun parseAvatars(json: JSONObject)
    {
        val currentUser = UserManager.localUser()
        val pfx =  JSONParser.parseJSONImageString(json, "pfx")
        val sfxList =  JSONParser.parseJSONArray(json, "sfx")
        val lckList =  JSONParser.parseJSONArray(json, "lck")

        // should clear every time this is parsed
        avatarList.clear()

        // free all
        for (i in 0 until sfxList.length())
        {
            val obj =  JSONParser.parseJSONObject(sfxList, i)
            avatarList.add(Avatar(pfx, obj))
        }

        // unlocked by level
        for (i in 0 until lckList.length())
        {
            val obj =  JSONParser.parseJSONObject(lckList, i)
            val avatarObject = Avatar(pfx, obj)
            // Since unl above 0 forces buy false, this pass and the purchased pass never take the
            // same entry.
            if (avatarObject.unlockAt > 0 && !avatarObject.isLocked(currentUser))
            {
                avatarList.add(avatarObject)
            }
        }

        // purchased
        for (i in 0 until lckList.length())
        {
            val obj =  JSONParser.parseJSONObject(lckList, i)
            val avatarObject = Avatar(pfx, obj)
            if (avatarObject.buy && !avatarObject.isLocked(currentUser))
            {
                avatarList.add(avatarObject)
            }
        }

        // locked
        for (i in 0 until lckList.length()) {
            val obj =  JSONParser.parseJSONObject(lckList, i)
            val avatarObject = Avatar(pfx, obj)
            if (avatarObject.isLocked(currentUser))
            {
                avatarList.add(avatarObject)
            }
        }
    }
}
