package com.brinetia.brinetia.chatfeed.chatfeedtiles

import android.view.View
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

/**
 * A row of the chat feed; each one shows a Conversation (or one of its header/requests rows).
 */
abstract class ChatFeedHolder(view: View) : SimpleViewHolder<Conversation>(view)
