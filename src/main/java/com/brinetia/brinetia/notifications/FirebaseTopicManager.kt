/*
 * Manages Firebase Cloud Messaging topic subscriptions: a general topic, one language-specific
 * general topic and per-room chat topics. Chat topics live in mTopics and are saved in prefs under
 * a key built from the local user's uid; initialize loads them lazily. subscribe and unsubscribe
 * update both the Firebase subscription and the saved list. resubscribeAll runs on first access to
 * the object. clear unsubscribes and empties only the in-memory list, leaving the saved list to be
 * reloaded later.
 */
package com.brinetia.brinetia.notifications

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessaging
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.Translator
import com.brinetia.brinetia.user.UserManager

object FirebaseTopicManager {
    private const val FIREBASE_TOPIC_KEY = "firebase_topic_key"
    private const val GENERAL_TOPIC = "general"
    const val PRIVATE_CHAT_TYPE = 0
    private const val PRIVATE_CHAT_TOPIC = "private-"
    const val GAME_CHAT_TYPE = 1
    private const val GAME_CHAT_TOPIC = "gamechat-"
    const val GAME_ROOM_CHAT_TYPE = 2
    private const val GAME_ROOM_CHAT_TOPIC = "gameroom-"
    private const val TOPIC_LIST_CAP = 1000

    private var mTopics = mutableListOf<String>()

    init {
        resubscribeAll()
    }

    private fun getLocalizedGeneralTopic(language: String) = "$GENERAL_TOPIC-$language"

    /**
     * Null when there is no local user; subscribe and unsubscribe then do nothing, not even the
     * Firebase call.
     */
    private fun getKey() = UserManager.localUser()?.let { "${FIREBASE_TOPIC_KEY}_${it.uid}" }

    /**
     * Any unknown type falls back to the private prefix; for example, GAME_CHAT_TYPE with room
     * "42" gives "gamechat-42".
     */
    private fun getTopic(type: Int, room: String): String {
        return when (type) {
            GAME_CHAT_TYPE -> GAME_CHAT_TOPIC
            GAME_ROOM_CHAT_TYPE -> GAME_ROOM_CHAT_TOPIC
            else -> PRIVATE_CHAT_TOPIC
        } + room
    }

    /**
     * Loads only while the list is empty, so topics already in memory are kept until clear is
     * called.
     */
    private fun initialize() {
        if (mTopics.isEmpty()) {
            getKey()?.let { key ->
                mTopics.addAll(PrefUtils.getStringList(key))
            }
        }
    }

    fun clear() {
        mTopics.forEach {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(it)
        }
        mTopics.clear()
    }

    /**
     * Matches by substring anywhere in the topic, not by prefix.
     */
    fun isGameChatNotification(topic: String?): Boolean {
        return topic?.contains(GAME_CHAT_TOPIC) ?: false
    }

    fun isGameRoomChatNotification(topic: String?): Boolean {
        return topic?.contains(GAME_ROOM_CHAT_TOPIC) ?: false
    }

    fun isGameRoomNotification(topic: String?, data: Bundle?): Boolean {
        return isGameRoomChatNotification(topic) || data?.getString("room") != null
    }

    fun isPrivateChatNotification(topic: String?, data: Bundle?): Boolean {
        return topic?.contains(PRIVATE_CHAT_TOPIC) ?: false || data?.getString("conversation") != null
    }

    /**
     * Unsubscribes from every featured language topic before subscribing to the current one, so a
     * language change leaves only one localized topic.
     */
    fun resubscribeAll() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(GENERAL_TOPIC)

            Translator.FEATURED_LANGUAGES.forEach {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(getLocalizedGeneralTopic(it))
            }
            FirebaseMessaging.getInstance().subscribeToTopic(getLocalizedGeneralTopic(Translator.getLanguage()))

            initialize()
            mTopics.forEach {
                FirebaseMessaging.getInstance().subscribeToTopic(it)
            }
        } catch (e: NullPointerException) {
        }
    }

    fun subscribe(room: String, type: Int) {
        // A muted room is neither subscribed nor saved.
        if (MuteManager.isMuted(room)) return

        getKey()?.let { key ->
            val topic = getTopic(type, room)
            FirebaseMessaging.getInstance().subscribeToTopic(topic)

            initialize()
            // Firebase is still called for a topic already in the list, but the topic is not
            // stored twice.
            if (!mTopics.contains(topic)) {
                // Cap storage space at TOPIC_LIST_CAP
                mTopics.add(topic)
                if (mTopics.size > TOPIC_LIST_CAP) {
                    // Keeps the newest entries: with 1001 topics, drop(1) removes the oldest.
                    mTopics = mTopics.drop(mTopics.size - TOPIC_LIST_CAP).toMutableList()
                }

                PrefUtils.saveList(key, mTopics)
            }
        }
    }

    fun unsubscribe(room: String?, type: Int) {
        if (room == null) return

        getKey()?.let { key ->
            val topic = getTopic(type, room)
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)

            initialize()
            // The list is saved only when a topic was actually removed.
            if (mTopics.contains(topic)) {
                mTopics.remove(topic)

                PrefUtils.saveList(key, mTopics)
            }
        }
    }
}
