/*
 * Sets the chat input's background hint text and whether it can take touch focus, based on
 * connection state and the room's minimum level. When connected with minLevel still Int.MAX_VALUE,
 * the level is unknown and nothing changes. A null game counts as level 0. For example, when
 * connected with minLevel 5 and gameLevel 3, focus is turned off and the hint shows 5.
 */
package com.brinetia.brinetia.gamedetails.gamechat

import android.content.Context
import android.util.AttributeSet

import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.chatviews.ChatEditText
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator

class GameChatEditText : ChatEditText {
    var game: Game? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun checkText(connected: Boolean, minLevel: Int) {
        val context = context ?: return
        if (connected && minLevel == Int.MAX_VALUE) return
        if (!connected) {
            setBackgroundText(context.getString(R.string.chat_connecting))
            isFocusableInTouchMode = false
        } else if (minLevel > (game?.gameLevel ?: 0)) {
            isFocusableInTouchMode = false
            setBackgroundText(StringHelper.insertString(StringInterpolator.getString(context, R.string.chat_min_level_text), minLevel.toString()))
        } else {
            setBackgroundText(
                StringHelper.insertString(
                    context.getString(R.string.message_hint),
                    game?.title
                )
            )
            isFocusableInTouchMode = true
        }
    }
}
