package com.brinetia.brinetia.chatfeed.chatfeedtiles

import android.view.View

/**
 * A conversation row whose last message the user has not seen; its layout highlights it.
 */
class ConversationNewHolder(view: View) : ConversationHolder(view)
