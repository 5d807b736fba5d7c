package com.brinetia.brinetia.chat.chattiles

import android.os.Handler
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chat.chatviews.BrinetiaGifView
import com.brinetia.brinetia.emoji.Emojis
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

/**
 * RV Holder for regular Main or Game Chat messages.
 */
class ChatMessageHolder(view: View, onEvent: (action: String, reactionEvent: String, ts: Long, messageId: String, shouldAnimateReaction: Boolean) -> Unit)
: ReactionableMessageHolder(view, onEvent) {
    private val nameView: TextView = view.findViewById(R.id.name)
    private val timeView: TextView = view.findViewById(R.id.time)
    private val avatarView: ImageView = view.findViewById(R.id.avatar)
    private val messageView: TextView? = view.findViewById(R.id.message)
    private val gifView: BrinetiaGifView? = view.findViewById(R.id.gif)
    /**
     * The base size is read once, before any emoji scaling, so rebinding never compounds the
     * multiplier. It is 0 when the layout has no message view.
     */
    private val textSize: Float = messageView?.textSize ?: 0f

    // Need to keep track of this handler so I can reset it.
    private val handler = Handler()
    /**
     * Lazy, so the loyalty views are looked up only when the loyalty feature is enabled.
     */
    private val onlineDot: ImageView by lazy { view.findViewById<ImageView>(R.id.online_dot) }
    private val avatarLoyaltyFrame: ImageView by lazy { view.findViewById<ImageView>(R.id.avatar_frame) }
    private val avatarLoyaltyBadge: ImageView by lazy { view.findViewById<ImageView>(R.id.avatar_badge) }

    override fun onBind(message: ChatMessage?){
        super.onBind(message)
        backgroundView.setBackgroundColor(view.context.getAttrColor(R.attr.colorBackgroundDark))
        message?.let {
            typesetChatMessage(it, nameView, timeView, messageView, avatarView, gifView, textSize)
            setOnlineStatus(it, handler, onlineDot)

            // When the flag is off, the frame and badge keep whatever state they already had.
            if(FeatureManager.checkEnabled("loyalty_status"))
                setUpLoyaltyAvatarFrame(it, avatarLoyaltyFrame, avatarLoyaltyBadge)
        }
    }

    /**
     * Drops any pending online-status refresh so it cannot update a dot that now belongs to
     * another message.
     */
    fun onRecycle(){
        handler.removeCallbacksAndMessages(null)
    }

    companion object {

        const val CHAT_EMOJI_SCALE = 3

        /**
         * Typesets a ChatMessage to the given holder's views.
         * @param message The ChatMessage to typeset.
         * @param nameView  The TextView which will hold the sent by name.
         * @param timeView The TextView which will hold the timestamp for this message.
         * @param messageView The TextView which will host the body of the message. Will be empty
         * if this message is a GIF message.
         * @param avatarView An ImageView to hold the sender avatar.
         * @param gifView (Optional) The GifView that will hold the gif, if applicable. If this
         * message does not have a gif, leaving this param empty will not cause issues.
         * @param textSize The size used for the message body in px units.
         */
        fun typesetChatMessage(message: ChatMessage, nameView: TextView, timeView: TextView,
                               messageView: TextView?, avatarView: ImageView, gifView: BrinetiaGifView?, textSize: Float,
                               emojiScale: Boolean = true){
            val context = nameView.context
            nameView.text = message.name
            timeView.text = message.time
            // Type 0 is text and 1 is a GIF. Any other type leaves the message and GIF views
            // untouched.
            when(message.messageType){
                0 -> {
                    messageView?.text = if(message.isDeleted){
                        StringHelper.insertColoredString(
                            context,
                            context.getString(R.string.chat_message_deleted),
                            message.deleted,
                            R.attr.colorSemiLightText,
                            false
                        )
                    } else {
                        ChatMessage.getLinkedMessage(message, nameView.context)
                    }
                }
                1 -> {
                    when {
                        // A loaded gif takes precedence over gifId. If neither is set, the GIF
                        // view keeps its previous content.
                        message.gif != null -> gifView?.showGif(message.gif!!)
                        message.gifId.isNotEmpty() -> gifView?.showGif(message.gifId)
                    }
                }
            }
            messageView?.movementMethod = LinkMovementMethod.getInstance()
            val creatorColor = message.creatorColor
            // The dev colour wins over creatorColor. A null creatorColor falls back to the primary
            // text colour.
            val color = when {
                message.isDev -> context.getAttrColor(R.attr.colorAccent)
                creatorColor == null -> context.getAttrColor(R.attr.colorPrimaryText)
                else -> creatorColor
            }
            nameView.setTextColor(color)

            // For example, a 40px base size becomes 120px when Emojis.isEmoji accepts the message
            // and emojiScale is true.
            val textSizeMultiplier = if (Emojis.isEmoji(message.message) && emojiScale) CHAT_EMOJI_SCALE else 1

            // TextView.textSize is in pixels, so the size is set back in PX to avoid double
            // scaling.
            messageView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * textSizeMultiplier)
            // Cleared first so a recycled view does not keep the previous sender's avatar until
            // the new image is set.
            avatarView.setImageDrawable(null)
            ImageHelper.displayImageFromUrl(message.avatar, avatarView)
        }

        /**
         * Display the online status of a given user.
         */
        fun setOnlineStatus(message: ChatMessage, handler: Handler, onlineDot: ImageView) {
            // Cancels earlier refreshes so each handler has at most one pending re-check.
            handler.removeCallbacksAndMessages(null)
            val context = onlineDot.context
            val timeLeftOnline = message.timeLeftOnline()
            val statusIcon = when {
                // The local user is always shown online and no refresh is scheduled.
                message.uid == UserManager.localUser()?.uid ->
                    context.createDrawable(R.attr.icon_online_dot)
                // timeLeftOnline is in milliseconds. This re-runs when it expires, and the dot
                // turns offline once it is no longer positive. For example, 30000 re-checks after
                // 30 seconds.
                timeLeftOnline > 0 -> {
                    onlineDot.setImageDrawable(context.createDrawable(R.attr.icon_online_dot))
                    handler.postDelayed(object : Runnable {
                        override fun run() { setOnlineStatus(message, handler, onlineDot)
                        }
                    }, timeLeftOnline)
                    // Returns early because the dot has already been set above.
                    return
                }
                else -> context.createDrawable(R.attr.icon_offline_dot)
            }
            onlineDot.setImageDrawable(statusIcon)
        }

        fun setUpLoyaltyAvatarFrame(message: ChatMessage, frame: ImageView, badge: ImageView) {
            val context = frame.context
            val loyalty = message.loyaltyLevel

            // Exact, case-sensitive match. A null or unknown level hides both the frame and the
            // badge.
            val visibility = when {
                loyalty == "platinum" -> {
                    frame.setImageDrawable(context.createDrawable(R.drawable.avatar_loyalty_platinum_ring))
                    badge.setImageDrawable(context.createDrawable(R.drawable.avatar_loyalty_platinum_badge))
                    View.VISIBLE
                }
                loyalty == "gold" -> {
                    frame.setImageDrawable(context.createDrawable(R.drawable.avatar_loyalty_gold_ring))
                    badge.setImageDrawable(context.createDrawable(R.drawable.avatar_loyalty_gold_badge))
                    View.VISIBLE
                }
                loyalty == "silver" -> {
                    frame.setImageDrawable(context.createDrawable(R.drawable.avatar_loyalty_silver_ring))
                    badge.setImageDrawable(context.createDrawable(R.drawable.avatar_loyalty_silver_badge))
                    View.VISIBLE
                }
                else -> View.GONE
            }

            frame.visibility = visibility
            badge.visibility = visibility
        }
    }
}
