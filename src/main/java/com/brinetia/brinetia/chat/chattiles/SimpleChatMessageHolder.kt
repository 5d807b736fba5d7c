/*
 * Shows a plain chat message as text (messageType 0) or as a GIF (messageType 1), on top of the
 * reaction row built by ReactionableMessageHolder. onBind first lets the base class store the
 * message and build the reactions. It then fills the text or GIF view from mMessage, makes links
 * clickable, and enlarges messages that Emojis.isEmoji accepts.
 */
package com.brinetia.brinetia.chat.chattiles

import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chat.chatviews.BrinetiaGifView
import com.brinetia.brinetia.emoji.Emojis
import com.brinetia.brinetia.stringutils.StringHelper

class SimpleChatMessageHolder(
    view: View,
    onEvent: (action: String, messageId: String, messageTimestamp: Long, reaction: String, isReaction: Boolean) -> Unit
) : ReactionableMessageHolder(view, onEvent) {

    private val messageView: TextView? = view.findViewById(R.id.message)
    /**
     * This is read once at construction, in pixels, so rebinding a recycled holder scales from the
     * layout size instead of compounding. A 14px base stays 14px for every bind.
     */
    private val originalMessageFontSize: Float = messageView?.textSize ?: 0f
    private val gifView: BrinetiaGifView? = view.findViewById(R.id.gif)

    override fun onBind(message: ChatMessage?) {
        // This must run first because it sets mMessage, which every read below uses.
        super.onBind(message)
        val messageType: Int? = mMessage?.messageType
        // Other message types set neither view.
        when (messageType) {
            0 -> {
                messageView?.let { messageTextView: TextView ->
                    val messageToShow: CharSequence? =
                        mMessage?.let { chatMessage: ChatMessage ->
                            if (chatMessage.isDeleted) {
                                StringHelper.insertColoredString(
                                    itemView.context,
                                    itemView.context.getString(R.string.chat_message_deleted),
                                    mMessage?.deleted,
                                    R.attr.colorSemiLightText,
                                    false
                                )
                            } else {
                                message?.let { chatMessage2: ChatMessage ->
                                    ChatMessage.getLinkedMessage(
                                        chatMessage2,
                                        backgroundView.context
                                    )
                                }
                            }
                        }
                    messageTextView.text = messageToShow
                }
            }

            1 -> {
                // A loaded gif is shown first if present. Otherwise a non-empty gifId is shown,
                // and with neither the GIF view is left as it is.
                if (mMessage?.gif == null) {
                    if (mMessage?.gifId?.isNotEmpty() == true) {
                        gifView?.showGif(mMessage?.gifId ?: "")
                    }
                } else {
                    gifView?.showGif(mMessage?.gif)
                }
            }
        }
        messageView?.movementMethod = LinkMovementMethod.getInstance()
        // Text that Emojis.isEmoji accepts gets three times the base size, so 14px becomes 42px.
        // COMPLEX_UNIT_PX matches the pixel value read from textSize.
        val finalTextSize: Float =
            if (Emojis.isEmoji(mMessage?.message)) originalMessageFontSize * 3
            else originalMessageFontSize
        messageView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize)
    }
}
