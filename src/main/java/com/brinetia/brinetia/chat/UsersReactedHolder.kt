/*
 * Binds one UsersReactedItem into a list row that shows the user's avatar and name, and opens that
 * user's profile when the row is tapped.
 */
package com.brinetia.brinetia.chat

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class UsersReactedHolder(val view: View): SimpleViewHolder<UsersReactedItem>(view) {

    override fun onBind(item: UsersReactedItem) {
        super.onBind(item)

        val avatar = view.findViewById<ImageView>(R.id.user_reacted_avatar)
        val name = view.findViewById<TextView>(R.id.user_reacted_name)

        // Clears any avatar left from an earlier bind of this recycled view before the new image
        // is requested.
        avatar.setImageDrawable(null)
        ImageHelper.displayImageFromUrl(item.avatarUrl, avatar)
        name.text = item.uname

        view.setOnClickListener {
            val context = it.context
            Profile.startProfileActivity(context, item.uid)
            // overridePendingTransition exists only on Activity, so the slide-up animation is
            // applied only when the view's context is one; otherwise the profile opens with its
            // default transition.
            if (context is Activity) {
                context.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        }
    }


}
