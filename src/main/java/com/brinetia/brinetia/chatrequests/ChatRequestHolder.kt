/*
 * Fills one chat-request row from a Conversation and opens PrivateChatActivity when the row is
 * tapped. onBind writes pName and lastMessage and clears the avatar before ImageHelper loads
 * pAvatar, so a reused row starts blank instead of showing the avatar it was last bound to.
 */
package com.brinetia.brinetia.chatrequests

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.privatechat.PrivateChatActivity
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

class ChatRequestHolder(
    val view: View
): RecyclerView.ViewHolder(view) {
    private val nameView: TextView = view.findViewById(R.id.name)
    private val messageView: TextView = view.findViewById(R.id.message)
    private val avatarView: ImageView = view.findViewById(R.id.avatar)
    private val shrinkableView: ShrinkableConstraintLayout = view.findViewById(R.id.shrinkable)

    fun onBind(chatRequest: Conversation) {
        nameView.text = chatRequest.pName
        messageView.text = chatRequest.lastMessage

        avatarView.setImageDrawable(null)
        ImageHelper.displayImageFromUrl(chatRequest.pAvatar, avatarView)

        // The listener is replaced on every bind and captures this chatRequest, so a tap always
        // opens the conversation most recently bound to the row.
        shrinkableView.setOnClickListener {
            view.context?.let { context ->
                Analytics.logEvent("SINGLE_CHAT_REQUEST_SELECTED")
                val intent = Intent(context, PrivateChatActivity::class.java)
                // The Conversation is passed to the chat screen under the key "conversation", and
                // the slide-in transition is applied only when the context is an Activity.
                intent.putExtra("conversation", chatRequest)
                context.startActivity(intent)
                (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        }
    }
}
