/*
 * Fills one chat-feed tile from a GameRoom: its title, emoji, color-tinted backgrounds, online
 * count, unread badge and a star for general rooms. onBind keeps the bound item in gameRoom.
 * addMessages later reads that field to redraw only the unread badge. A tap passes through the
 * signup wall and then opens details or chat for the room. onRecycle releases the image before the
 * holder is reused.
 */
package com.brinetia.brinetia.chatfeed.chatfeedtiles

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomDetailsActivity
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.views.RoundCornerView
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GameRoomFeedHolder(val view: View) : SimpleViewHolder<GameRoom>(view) {

    private val messages: TextView = view.findViewById(R.id.room_messages)

    private val card: ShrinkableConstraintLayout = view.findViewById(R.id.room_button)
    private val background: View = view.findViewById(R.id.room_container)
    private val gameImage: RoundCornerView = view.findViewById(R.id.game_image)
    private val emoji: TextView = view.findViewById(R.id.room_emoji)
    private val emojiBackground : ImageView = view.findViewById(R.id.background_emoji)
    private val online: TextView = view.findViewById(R.id.online_count)
    private val title: TextView = view.findViewById(R.id.room_title)
    private val star: ImageView = view.findViewById(R.id.general_star)

    /**
     * Null until the first onBind and replaced on each bind; addMessages and the image URL lambda
     * both read it.
     */
    var gameRoom: GameRoom? = null

    init {
        // Set once at construction rather than in onBind, because the view is reused across binds.
        gameImage.setCornerSize(100)
    }

    /**
     * Redraws just the unread badge without a full rebind; prefers the room UltraRoomManager
     * currently holds as active for this id, falls back to the bound item, and hides the badge
     * when the count is zero or no room is found.
     */
    fun addMessages() {
        var room = UltraRoomManager.getActiveRoom(gameRoom?.roomId ?: "")
        room = room ?: gameRoom
        messages.text = room?.getUnreadMessagesString(itemView.context)
        messages.visibility = if ((room?.unreadMessages ?: 0) > 0) View.VISIBLE else View.GONE
    }

    override fun onBind(item: GameRoom) {
        super.onBind(item)

        gameRoom = item

        emoji.text = item.emoji
        title.text = item.title
        star.visibility = if (item is GameRoom.GeneralGameRoom) View.VISIBLE else View.GONE

        // The lambda reads gameRoom when invoked, so it yields the URL of whichever room is bound
        // at that moment rather than the one captured here.
        ImageLoader.loadRecyclerImage(itemView.context, gameImage, item.imageURL, { gameRoom?.imageURL ?: "" })

        background.background = itemView.context.createTintedDrawable(R.drawable.round_blank, item.color)
        emojiBackground.background = itemView.context.createTintedDrawable(R.drawable.circle_blank, item.color)
        // The count is inserted into the localized template string, e.g. 12 becomes part of the
        // "online" text.
        online.text = StringHelper.insertString(itemView.context.getString(R.string.game_room_online), item.onlineCount.toString())

        messages.text = item.getUnreadMessagesString(itemView.context)
        messages.visibility = if (item.unreadMessages > 0) View.VISIBLE else View.GONE
        card.setOnClickListener(OneTimeClickListener { v ->
            UserManager.promptSignupWall(v.context, "GUEST_CONVERT_INGAME_CHAT") {
                // Looked up again at click time so the eligibility check sees the manager's copy
                // of the room; the bound item is the fallback.
                val room = UltraRoomManager.getGameRoom(item.roomId) ?: item

                Analytics.logEvent("GAME_ROOM_LONG_SELECT", room.bundle, itemView.context)

                // Eligibility 4 goes straight to the chat screen; any other value shows the
                // details screen.
                val intent = if (room.userEligibility != 4)
                        Intent(v.context, GameRoomDetailsActivity::class.java)
                    else
                        Intent(v.context, GameRoomChatActivity::class.java)

                // The extras carry the bound item, not the room looked up above, so the target
                // screen gets the data shown on the tile.
                intent.putExtra("room_id_arg", item.roomId)
                intent.putExtra("room_arg", item)

                v.context.startActivity(intent)
                (v.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        })
    }

    override fun onRecycle() {
        // Unloaded before super so a pending load cannot draw into a view that is about to show
        // another room.
        ImageLoader.unloadImage(gameImage)
        super.onRecycle()
    }
}
