/*
 * Fills one room-details row from a GameRoom. The seven views are looked up once, when the holder
 * is built, and each onBind call overwrites every one of them, so a recycled row keeps nothing
 * from the room it showed before.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator

@SuppressLint("SetTextI18n")
class GameRoomDetailsHolder(view:View):RecyclerView.ViewHolder(view)
{
    
    private val memberCount : TextView = view.findViewById(R.id.member_count)
    private val privacyView : TextView = view.findViewById(R.id.room_privacy)
    private val emojiView : TextView = view.findViewById(R.id.emoji_text_view)
    private val titleView : TextView = view.findViewById(R.id.room_title)
    private val shortDescView : TextView = view.findViewById(R.id.room_short_desc)
    private val longDescView : TextView = view.findViewById(R.id.room_long_desc)
    private val privacyImage : ImageView = view.findViewById(R.id.lock_image)

    fun onBind(gameRoom: GameRoom)
    {
        // The member count is converted to text and inserted into the localized members template.
        val memberString = StringHelper.insertString(itemView.context.getString(R.string.game_room_members),  gameRoom.memberCount.toString())

        memberCount.text = memberString

        // isPrivate drives both the lock icon and the label; GONE hides the icon and frees its
        // space for open rooms.
        privacyImage.visibility = if (gameRoom.isPrivate) {
            View.VISIBLE
        } else {
            View.GONE
        }
        privacyView.text = itemView.context.getString(if (gameRoom.isPrivate) {
            R.string.game_room_private_room
        } else {
            R.string.game_room_open_room
        })
        emojiView.text = gameRoom.emoji
        titleView.text = gameRoom.title
        shortDescView.text = gameRoom.shortDescription
        // Only the long description is passed through StringInterpolator with the context; the
        // short description is shown as it is.
        longDescView.text = StringInterpolator.interpolateString(itemView.context, gameRoom.longDescription)
    }
}
