/*
 * Fills one list row with up to three compact room cards from a TripleGameRoom, giving each slot
 * to an inner SingleGameRoomHolder. Each slot resolves its room through UltraRoomManager at bind
 * time, falling back to the item, and shows a lock for private rooms. A missing room hides its
 * slot. A tap passes the signup wall, looks the room up again, logs an analytics event and opens
 * the details or chat screen.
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
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomDetailsActivity
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class ShortGameRoomHolder(view: View) : SimpleViewHolder<GameRoom.TripleGameRoom>(view) {
    /**
     * The three slot holders are built once per row view and rebound whenever the row is reused.
     */
    private val roomOne = SingleGameRoomHolder(view.findViewById(R.id.room_one))
    private val roomTwo = SingleGameRoomHolder(view.findViewById(R.id.room_two))
    private val roomThree = SingleGameRoomHolder(view.findViewById(R.id.room_three))

    override fun onBind(item: GameRoom.TripleGameRoom) {
        super.onBind(item)

        roomOne.bind(item.roomOne)
        roomTwo.bind(item.roomTwo)
        roomThree.bind(item.roomThree)
    }

    /**
     * Declared inner so it can reach the outer holder's itemView for its context.
     */
    inner class SingleGameRoomHolder(val view: View) {
        private val card: ShrinkableConstraintLayout = view.findViewById(R.id.room_button)
        private val emoji: TextView = view.findViewById(R.id.room_emoji)
        private val title: TextView = view.findViewById(R.id.room_title)
        private val count: TextView = view.findViewById(R.id.room_count)
        private val privacy: ImageView = view.findViewById(R.id.lock_image)
        private val star: ImageView = view.findViewById(R.id.general_star)

        fun bind(item: GameRoom?) {
            if (item == null) {
                // INVISIBLE rather than GONE keeps the empty slot's space. For example, a row with
                // only two rooms leaves the third slot blank.
                view.visibility = View.INVISIBLE
                return
            }
            // Prefers the manager's copy so a reused row shows current data, not the list item's
            // snapshot.
            val room = UltraRoomManager.getGameRoom(item.roomId) ?: item
            // Must be reset on every bind: a recycled row whose slot was hidden for a null room
            // would otherwise stay hidden.
            view.visibility = View.VISIBLE

            emoji.text = room.emoji
            title.text = room.title
            count.text = StringHelper.insertString(
                itemView.context.getString(R.string.game_room_members),
                room.memberCount.toString())
            star.visibility = if (room is GameRoom.GeneralGameRoom) View.VISIBLE else View.GONE
            // Here the tint goes on the card itself, whereas the long holder tints a separate
            // container.
            card.background = itemView.context.createTintedDrawable(R.drawable.round_blank, room.color)
            privacy.visibility = if (room.isPrivate) View.VISIBLE else View.GONE

            // The lambda captures the room resolved at bind time, which can be stale by the time
            // of the click.
            card.setOnClickListener(OneTimeClickListener {
                UserManager.promptSignupWall(
                    it.context,
                    "GUEST_CONVERT_INGAME_CHAT"
                ) {
                    // A second lookup at click time: if the room's eligibility changed after
                    // binding, the check below sees the new value.
                    val latestRoom = UltraRoomManager.getGameRoom(room.roomId) ?: room
                    val bundle = latestRoom.bundle
                    Analytics.logEvent("GAME_ROOM_SHORT_SELECT", bundle, itemView.context)

                    // Eligibility 4 opens the chat directly, anything else shows the room details
                    val intent = if (latestRoom.userEligibility != 4) Intent(
                        it.context,
                        GameRoomDetailsActivity::class.java
                    ) else Intent(
                        it.context,
                        GameRoomChatActivity::class.java
                    )
                    // Extras use latestRoom, the same room the eligibility check above used.
                    intent.putExtra("room_id_arg", latestRoom.roomId)
                    intent.putExtra("room_arg", latestRoom)

                    // startActivity comes first, then the slide-up transition, which is applied
                    // only when the context is an Activity.
                    it.context.startActivity(intent)
                    (it.context as? Activity)?.overridePendingTransition(
                        R.anim.slide_from_bottom,
                        R.anim.nothing
                    )
                }
            })
        }
    }
}
