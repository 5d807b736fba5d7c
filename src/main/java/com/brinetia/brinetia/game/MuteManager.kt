/*
 * Keeps a per-user set of muted rooms in preferences and keeps topic subscriptions in step with
 * it. Muting adds the room's key and unsubscribes; unmuting removes the key and subscribes again.
 * The set is read from preferences on first access, and the whole set is saved after each change.
 */
package com.brinetia.brinetia.game

import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.user.UserManager

import java.util.LinkedList

object MuteManager {
    private const val MUTED_LIST_CAP = 1000
    private const val MUTED_LIST_KEY = "muted_set_key"

    /**
     * Loaded lazily; once loaded, later reads return the same in-memory set.
     */
    private var mMutedSet: MutableSet<String>? = null
        get() {
            if (field == null) {
                field = PrefUtils.getStringList(MUTED_LIST_KEY).toMutableSet()
            }
            return field
        }

    /**
     * Keys join the local user's uid and the room, so each user has separate mutes; with no local
     * user or an empty room the key is empty.
     */
    private fun getMuteKey(room: String): String {
        val user = UserManager.localUser()
        return if (user != null && room.isNotEmpty())
            "${user.uid}::${room}"
        else
            ""
    }

    fun isMuted(room: String): Boolean = mMutedSet?.contains(getMuteKey(room)) ?: false

    fun muteRoom(room: String, type: Int) {
        val mutedRoomKey = getMuteKey(room)
        // With no usable key the room is neither stored nor unsubscribed.
        if (mutedRoomKey.isEmpty()) return

        mMutedSet?.let {
            it.add(mutedRoomKey)
            // Keep only the most recently added entries
            mMutedSet = if (it.size > MUTED_LIST_CAP)
                // With 1001 entries, drop(1) removes the first entry in iteration order and leaves
                // 1000.
                it.drop(it.size - MUTED_LIST_CAP).toMutableSet()
            else
                it
            PrefUtils.saveList(MUTED_LIST_KEY, LinkedList(mMutedSet!!))
        }
        FirebaseTopicManager.unsubscribe(room, type)
    }

    fun unmuteRoom(room: String, type: Int) {
        mMutedSet!!.remove(getMuteKey(room))
        PrefUtils.saveList(MUTED_LIST_KEY, LinkedList(mMutedSet!!))
        FirebaseTopicManager.subscribe(room, type)
    }
}
