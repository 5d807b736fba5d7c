/*
 * Binds one game room to a full-width card showing its emoji, title, member count, short
 * description, a star for the general room, a tinted background and an unread badge. onBind keeps
 * the item in gameRoom so addMessages can later refresh only the badge, preferring the copy held
 * by the current chat room manager. A tap passes the signup wall, then re-reads the room from
 * UltraRoomManager, logs an analytics event and opens the details or chat screen with a slide-up
 * transition.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.Room
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomDetailsActivity
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class LongGameRoomHolder(view: View) : SimpleViewHolder<GameRoom>(view) {
    private val messages: TextView = view.findViewById(R.id.room_messages)
    private val card: ShrinkableConstraintLayout = view.findViewById(R.id.room_button)
    private val emoji: TextView = view.findViewById(R.id.room_emoji)
    private val title: TextView = view.findViewById(R.id.room_title)
    private val count: TextView = view.findViewById(R.id.room_count)
    private val description: TextView = view.findViewById(R.id.room_short_desc)
    private val background: View = view.findViewById(R.id.room_container)
    private val star: ImageView = view.findViewById(R.id.general_star)

    /**
     * Set by onBind. Before any bind, addMessages looks up an empty id and, if that finds nothing,
     * ends with a null room and a hidden badge.
     */
    var gameRoom: GameRoom? = null

    /**
     * Refreshes just the unread badge without a full rebind. It reads from the manager so counts
     * that changed after binding show up.
     */
    fun addMessages() {
        val currentGameChatRoomManager = UltraRoomManager.currentGameChatRoomManager
        // Falls back to the bound room when no current manager exists or it has no room with this
        // id.
        val room: Room? = currentGameChatRoomManager?.getGameRoom(gameRoom?.roomId ?: "") ?: gameRoom
        messages.text = room?.getUnreadMessagesString(itemView.context)
        // A null room counts as zero unread, so the badge is hidden. For example, 3 unread shows
        // it and 0 hides it.
        messages.visibility = if ((room?.unreadMessages ?: 0) > 0) View.VISIBLE else View.GONE
    }

    override fun onBind(item: GameRoom) {
        super.onBind(item)
        this.gameRoom = item

        emoji.text = item.emoji
        title.text = item.title
        count.text = StringHelper.insertString(
                itemView.context.getString(R.string.game_room_members),
                item.memberCount.toString())
        description.text = item.shortDescription
        star.visibility = if (item is GameRoom.GeneralGameRoom) View.VISIBLE else View.GONE
        background.background = itemView.context.createTintedDrawable(R.drawable.round_blank, item.color)
        // Uses the bound item's own count, not the manager's; a later addMessages call can replace
        // it.
        messages.text = item.getUnreadMessagesString(itemView.context)
        messages.visibility = if (item.unreadMessages > 0) View.VISIBLE else View.GONE

        // A new listener is set on each bind, so the lambda captures the item now shown rather
        // than one from a recycled row.
        card.setOnClickListener(OneTimeClickListener {
            UserManager.promptSignupWall(
                it.context,
                "GUEST_CONVERT_INGAME_CHAT"
            ) {
                // Looks the room up again at click time, so the eligibility check and extras
                // reflect its latest state rather than the possibly stale bound copy.
                val room = UltraRoomManager.getGameRoom(item.roomId) ?: item
                val bundle = room.bundle
                Analytics.logEvent("GAME_ROOM_LONG_SELECT", bundle, itemView.context)

                // Eligibility 4 opens the chat directly, anything else shows the room details
                val intent = if (room.userEligibility != 4) Intent(
                    it.context,
                    GameRoomDetailsActivity::class.java
                ) else Intent(
                    it.context,
                    GameRoomChatActivity::class.java
                )
                // Extras use the looked-up room, the same room the eligibility check above used.
                intent.putExtra("room_id_arg", room.roomId)
                intent.putExtra("room_arg", room)

                // The transition override must come right after startActivity to apply to this
                // launch, and it is only attempted when the context is an Activity.
                it.context.startActivity(intent)
                (it.context as? Activity)?.overridePendingTransition(
                    R.anim.slide_from_bottom,
                    R.anim.nothing
                )
            }
        })
    }
}
