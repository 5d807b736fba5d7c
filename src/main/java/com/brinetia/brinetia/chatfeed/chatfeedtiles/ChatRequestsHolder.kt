/*
 * Binds the chat requests row of the feed. Tapping its shrinkable area opens ChatRequestActivity,
 * sliding up from the bottom.
 */
package com.brinetia.brinetia.chatfeed.chatfeedtiles

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.chatrequests.ChatRequestActivity
import com.brinetia.brinetia.stringutils.StringHelper

/**
 * The "N chat requests" row of the chat feed; a tap opens the chat requests list.
 */
class ChatRequestsHolder(view: View) : ChatFeedHolder(view) {
    private val text: TextView = view.findViewById(R.id.text)

    init {
        view.findViewById<View>(R.id.shrinkable).setOnClickListener { v ->
            Analytics.logEvent("CHAT_REQUESTS_SELECTED")
            v.context.startActivity(Intent(v.context, ChatRequestActivity::class.java))
            (v.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }
    }

    override fun onBind(item: Conversation) {
        super.onBind(item)
        // Only a Conversation.ChatRequests item carries the count. Any other item leaves the text
        // as it was.
        val requests = item as? Conversation.ChatRequests ?: return
        // "3+" when the server holds more requests than were fetched
        val count = requests.numRequests.toString() + if (requests.isMore) "+" else ""
        // insertString places the count into chat_requests_count. For example, 12 requests with
        // nothing more on the server gives "12".
        text.text = StringHelper.insertString(itemView.context.getString(R.string.chat_requests_count), count)
    }
}
