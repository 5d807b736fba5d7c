/*
 * Binds a section header row in the room list, copying the item's section title into its one text
 * view.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment

import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class RoomTitleHolder(view: View) : SimpleViewHolder<GameRoom.GameRoomTitle>(view) {
    private val title: TextView = view.findViewById(R.id.title)

    override fun onBind(item: GameRoom.GameRoomTitle) {
        title.text = item.sectionTitle
    }
}
