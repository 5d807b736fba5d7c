package com.brinetia.brinetia.chat.chattiles

import com.brinetia.brinetia.chat.ChatMessage

/**
 * A chat row that shows one item of the message list (message, date or error).
 */
interface ChatHolder {
    fun onBind(message: ChatMessage?)
}
