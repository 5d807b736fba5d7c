package com.brinetia.brinetia.chatfeed

/**
 * The loading row shown at the end of the chat feed while older conversations are fetched.
 */
class ChatFeedLoader : Conversation() {
    override fun isLoader() = true
}
