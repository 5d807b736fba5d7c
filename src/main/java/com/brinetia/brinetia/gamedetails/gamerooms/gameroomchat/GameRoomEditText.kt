/*
 * Controls the game-room chat input box based on the connection state and the local user's level
 * in the room. checkText picks the first case that matches: connected with minLevel still
 * Int.MAX_VALUE, disconnected, a general room above the user's level, or the normal case. Only the
 * normal case sets the room-title hint, enables focus and returns true.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat

import android.content.Context
import android.util.AttributeSet

import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.chatviews.ChatEditText
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator

class GameRoomEditText(context: Context, attrs: AttributeSet) : ChatEditText(context, attrs)
{
    /**
     * While null, the min-level case can never match, because null is not a
     * GameRoom.GeneralGameRoom.
     */
    var gameRoom: GameRoom? = null

    fun checkText(connected: Boolean, minLevel: Int): Boolean
    {
        // A missing pid is passed as "", and a user that can't be found counts as level 0 in the
        // comparison below.
        val chatRoomUser = gameRoom?.getLocalChatRoomUser(gameRoom?.pid ?: "")
        when
        {
            // Int.MAX_VALUE is the adapter's starting minLevel. In that case the view is left
            // unchanged and false is returned.
            connected && minLevel == Int.MAX_VALUE ->
            {
            }

            !connected ->
            {
                setBackgroundText(context.getString(R.string.chat_connecting))
                isFocusableInTouchMode = false
            }

            // For example, minLevel 5 with roomGameLevel 3 lands here. With no user found, any
            // minLevel above 0 also lands here.
            gameRoom is GameRoom.GeneralGameRoom && (minLevel > (chatRoomUser?.roomGameLevel
                    ?: 0)) ->
            {
                listOf(mEmojiView, mSend, mLine, mBackground, mTextView, mGifView, mEditView)
                    .forEach { it.isEnabled = false }
                isPrivateChatDevOrLevel5 = false
                isFocusableInTouchMode = false
                setBackgroundText(StringHelper.insertString(StringInterpolator.getString(
                    context,
                    R.string.chat_min_level_text
                ), minLevel.toString()))
            }
            else ->
            {
                setBackgroundText(StringHelper.insertString(context.getString(R.string.message_hint),
                    gameRoom?.title))
                isFocusableInTouchMode = true
                return true
            }
        }
        return false
    }
}
