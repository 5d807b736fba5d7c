/*
 * Chat input for a private conversation that shows a connecting hint and is disabled while
 * offline, and once connected shows a message hint with the partner's name and accepts input.
 */
package com.brinetia.brinetia.privatechat

import android.content.Context
import android.util.AttributeSet

import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.chatviews.ChatEditText
import com.brinetia.brinetia.stringutils.StringHelper

class PrivateChatEditText(val c: Context, attrs: AttributeSet) : ChatEditText (c, attrs) {
    var name = ""

    /**
     * The name property is read each time this runs, so set it before calling. Focus in touch mode
     * and the enabled state always follow the connected flag.
     */
    fun checkText(connected: Boolean) {
        val isConnected: Boolean
        if (!connected)
        {
            setBackgroundText(c.getString(R.string.chat_connecting))
            isConnected = false
        }
        else
        {
            setBackgroundText(StringHelper.insertString(c.getString(R.string.message_hint), name))
            isConnected = true
        }

        this.isFocusableInTouchMode = isConnected
        this.isEnabled = isConnected
    }
}
