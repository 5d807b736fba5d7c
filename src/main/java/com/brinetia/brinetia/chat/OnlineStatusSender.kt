package com.brinetia.brinetia.chat

import android.content.Context
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.utils.RecurringTask

/**
 * Pings the server every [RecurringTask.DEFAULT_INTERVAL] between start and stop, so the local
 * user shows as online to others while a chat screen is open.
 */
class OnlineStatusSender(context: Context) : RecurringTask(task = {
    CommunicationManager.getInstance().pingGameRooms(context, "")
})
