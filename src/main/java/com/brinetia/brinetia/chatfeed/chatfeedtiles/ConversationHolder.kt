/*
 * Binds one Conversation into a feed row and opens PrivateChatActivity with that Conversation as
 * an extra when the row is tapped. The click listener is set once in init and reads mItem at tap
 * time, so a recycled holder opens the conversation it was last bound to. onBind builds a
 * ChatMessage from the conversation only so that ChatMessageHolder.setUpLoyaltyAvatarFrame can
 * draw the loyalty frame and badge.
 */
package com.brinetia.brinetia.chatfeed.chatfeedtiles

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chat.chattiles.ChatMessageHolder
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.privatechat.PrivateChatActivity
import com.brinetia.brinetia.utils.FeatureManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A conversation row of the chat feed: the other user's name, avatar with loyalty ring, online
 * dot, last message and its time. A tap opens the private chat.
 */
open class ConversationHolder(view: View) : ChatFeedHolder(view) {
    private val nameView: TextView = view.findViewById(R.id.name)
    private val messageView: TextView = view.findViewById(R.id.message)
    private val timeView: TextView = view.findViewById(R.id.time)
    private val avatarView: ImageView = view.findViewById(R.id.avatar)
    private val onlineDot: ImageView = view.findViewById(R.id.online_dot)
    private val avatarLoyaltyFrame: ImageView = view.findViewById(R.id.avatar_frame)
    private val avatarLoyaltyBadge: ImageView = view.findViewById(R.id.avatar_badge)

    init {
        view.findViewById<View>(R.id.shrinkable).setOnClickListener { v ->
            mItem?.let { conversation ->
                Analytics.logEvent("CONVERSATION_SELECTED")
                v.context.startActivity(
                    Intent(v.context, PrivateChatActivity::class.java)
                        .putExtra(PrivateChatActivity.CONVERSATION_EXTRA, conversation)
                )
                (v.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        }
    }

    override fun onBind(item: Conversation) {
        super.onBind(item)
        val context = itemView.context
        nameView.text = item.pName
        // Dev users' names use the theme's accent colour; everyone else uses the primary text
        // colour.
        nameView.setTextColor(context.getAttrColor(if (item.isDev) R.attr.colorAccent else R.attr.colorPrimaryText))
        messageView.text = item.lastMessage
        // Today's conversations show the time, older ones the date
        val sameDay = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).let {
            // Both dates are formatted as yyyyMMdd in the default time zone. For example, a
            // message from 23:50 yesterday gives a different string from today's, so the row shows
            // the date.
            it.format(Date(item.unix)) == it.format(Date())
        }
        timeView.text = SimpleDateFormat(
            if (sameDay) ChatMessage.TIME_FORMAT else ChatMessage.DATE_FORMAT, Locale.getDefault()
        ).format(Date(item.unix))
        onlineDot.setImageDrawable(
            context.createDrawable(if (item.pOnline || item.pOnlineGame) R.attr.icon_online_dot else R.attr.icon_offline_dot)
        )
        // Clearing the image first keeps a recycled row from showing the previous user's avatar
        // until displayImageFromUrl sets the new one.
        avatarView.setImageDrawable(null)
        ImageHelper.displayImageFromUrl(item.pAvatar, avatarView)
        // With the loyalty_status feature off, the level is passed as empty. Only the name, time,
        // avatar, uid, dev flag and loyalty level of the conversation go into this message.
        val loyalty = ChatMessage.getChatMessage(item.pName, item.unix, "", item.pAvatar, item.pUid, item.isDev, null,
            loyaltyLevel = if (FeatureManager.checkEnabled("loyalty_status")) item.loyaltyLevel else "")
        ChatMessageHolder.setUpLoyaltyAvatarFrame(loyalty, avatarLoyaltyFrame, avatarLoyaltyBadge)
    }
}
