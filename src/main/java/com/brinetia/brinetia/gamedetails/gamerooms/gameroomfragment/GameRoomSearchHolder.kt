/*
 * Binds the search bar row of the game room list, whose two buttons open room search or room
 * creation. Each click handler passes its work to UserManager.promptSignupWall with the same tag,
 * so logging the analytics event, starting the activity and setting the transition all happen
 * inside that callback. The pid given to the constructor is captured by the search handler and
 * sent to GameRoomSearchActivity as the "pid" extra.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment

import android.app.Activity
import android.content.Intent
import android.view.View

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate.GameRoomAcceptActivity
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.search.GameRoomSearchActivity
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GameRoomSearchHolder(view: View, pid: String) :
    SimpleViewHolder<GameRoom.GameRoomSearchBar>(view) {
    private val createButton: ShrinkableConstraintLayout =
        view.findViewById(R.id.game_room_create_button)

    private val searchBar: ShrinkableConstraintLayout =
        view.findViewById(R.id.game_search_bar)

    init {
        searchBar.setOnClickListener(OneTimeClickListener({
            UserManager.promptSignupWall(it.context, "GUEST_CONVERT_INGAME_CHAT") {
                Analytics.logEvent("GAME_ROOM_SEARCH_BUTTON", itemView.context)
                it.context.startActivity(Intent(it.context, GameRoomSearchActivity::class.java)
                    .putExtra("pid", pid))
                // The as? cast gives null when the context is not an Activity, and the custom
                // slide transition is then skipped.
                val activity = it.context as? Activity
                activity?.overridePendingTransition(R.anim.slide_from_top_bar, R.anim.nothing)
            }
        }))

        createButton.setOnClickListener(OneTimeClickListener({
            UserManager
                .promptSignupWall(it.context, "GUEST_CONVERT_INGAME_CHAT") {
                    Analytics.logEvent("GAME_ROOM_CREATE_BUTTON", itemView.context)
                    // Unlike the search intent, this one carries no pid extra.
                    it.context.startActivity(Intent(view.context, GameRoomAcceptActivity::class.java))
                    val activity = it.context as? Activity
                    activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                }
        }))
    }
}
