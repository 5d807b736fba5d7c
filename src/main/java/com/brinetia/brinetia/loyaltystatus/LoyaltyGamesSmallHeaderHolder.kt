/*
 * Binds the small section header row, setting its title to the loyalty installs string.
 */
package com.brinetia.brinetia.loyaltystatus

import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class LoyaltyGamesSmallHeaderHolder(val view: View) : SimpleViewHolder<LoyaltyGamesSmallHeaderItem>(view) {

    override fun onBind(item: LoyaltyGamesSmallHeaderItem) {
        super.onBind(item)

        val context = view.context ?: return

        view.findViewById<TextView>(R.id.recycler_header_title).text =
            context.getString(R.string.loyalty_installs_title)
    }
}
