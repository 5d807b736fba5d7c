/*
 * Holds a row with a friends button that opens UserSearchActivity when tapped and plays a
 * slide-from-bottom transition when the row's context is an Activity.
 */
package com.brinetia.brinetia.profile

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.search.UserSearchActivity
import com.brinetia.brinetia.views.pressableviews.PressableButton

class FriendsButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val button: PressableButton = itemView.findViewById(R.id.friend_button)

    init {
        button.setOnClickListener {
            // The safe cast skips the transition when the view's context is not an Activity,
            // instead of throwing.
            it.context.startActivity(Intent(it.context, UserSearchActivity::class.java))
            (it.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }
    }
}
