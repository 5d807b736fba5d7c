/*
 * Forwards scroll events to the paginating parent only while a GameDetails host is on its chat
 * page; otherwise, including with other contexts, scrolls are ignored.
 */
package com.brinetia.brinetia.gamedetails.gamechat

import android.content.Context
import android.util.AttributeSet

import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.pagination.PaginatedRecycler

class GameChatRecycler : PaginatedRecycler {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onScrolled(dx: Int, dy: Int) {
        val activity = context as? GameDetails
        if (activity != null && activity.getPage() == GameDetails.CHAT_PAGE)
            super.onScrolled(dx, dy)
    }
}
