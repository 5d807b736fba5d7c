/*
 * Holds one emoji reaction event on the message identified by puid and msgTime.
 */
package com.brinetia.brinetia.chat

class ReactionEvent(
    val puid: String = "",
    val msgTime: Long = 0,
    val emoji: String = "",
    val eventName: String = "",
    val chatMessage: ChatMessage? = null,
) {

    /**
     * Joins the three fields with "::", so puid "p", msgTime 5 and emoji "x" give "p::5::x".
     */
    fun getKey(): String {
        return "${puid}::${msgTime}::${emoji}"
    }
}
