/*
 * Keeps a queue of wake notifications that is saved in preferences. The queue is loaded once, on
 * first use of the object, and entries older than a month or never valid are dropped at that
 * point. Every add or removal writes the whole list back under the same key. addNotification
 * queues only valid notifications whose id is not empty and not already queued.
 * getNotificationToShow removes and returns the earliest entry that is currently valid.
 */
package com.brinetia.brinetia.notifications.wake

import com.google.gson.reflect.TypeToken
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.notifications.BrinetiaNotification
import java.util.LinkedList

object WakeNotificationManager {

    /**
     * The pruned list is not written back here, so stale entries stay in preferences until the
     * next save or clear.
     */
    private val notificationQueue: MutableList<BrinetiaNotification> = loadNotificationQueue().toMutableList()
    private const val NOTI_QUEUE_KEY = "notiQueueKey"
    /**
     * Thirty days in milliseconds, which is 2,592,000,000.
     */
    private const val ONE_MONTH = 1000L * 60 * 60 * 24 * 30

    private fun getNotification(notificationId: String): BrinetiaNotification? {
        return notificationQueue.firstOrNull { noti ->
            noti.notificationId == notificationId
        }
    }

    private fun loadNotificationQueue(): List<BrinetiaNotification> {
        // The TypeToken keeps the generic element type, so Gson can rebuild a list of
        // BrinetiaNotification.
        val storedNotifications: LinkedList<BrinetiaNotification> = PrefUtils.getGenericList(NOTI_QUEUE_KEY, object : TypeToken<LinkedList<BrinetiaNotification>>() {})
        return cleanQueue(storedNotifications.toMutableList(), ONE_MONTH)
    }

    fun addNotification(notification: BrinetiaNotification) {
        val id = notification.notificationId
        // a notification whose id is already queued is not added again
        if (notification.isEverValid() && id.isNotEmpty() && getNotification(id) == null) {
            notificationQueue.add(notification)
            PrefUtils.saveList(NOTI_QUEUE_KEY, notificationQueue)
        }
    }

    /**
     * Changes the given list in place and returns that same list. With ONE_MONTH, an entry
     * received 31 days ago gives now - timeReceived > time, so it is removed.
     */
    fun cleanQueue(queue: MutableList<BrinetiaNotification>, time: Long): List<BrinetiaNotification> {
        val now = System.currentTimeMillis()
        queue.removeAll { notification -> now - notification.timeReceived > time || !notification.isEverValid() }
        return queue
    }

    fun clearQueue() {
        notificationQueue.clear()
        PrefUtils.removeFromPrefs(NOTI_QUEUE_KEY)
    }

    fun getNotificationToShow(): BrinetiaNotification? {
        // by invalid, I mean an invalid time constraint.  It's possible that it's an entirely invalid
        //notification, but we should had caught that before it goes into the queue.
        val indexValid = notificationQueue.indexOfFirst { it.isCurrentlyValid() }

        // indexOfFirst returns -1 when no entry is currently valid, and then the queue and
        // preferences are left unchanged.
        if (indexValid >= 0) {
            val notification = notificationQueue.removeAt(indexValid)
            PrefUtils.saveList(NOTI_QUEUE_KEY, notificationQueue)
            return notification
        }

        return null
    }
}
