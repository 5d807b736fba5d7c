package com.brinetia.brinetia.chatfeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinetia.brinetia.R

/**
 * Hosts a ChatFeedView and forwards the fragment lifecycle to it. The view is null until
 * onCreateView runs, so every forward checks it first.
 */
class ChatFeedFragment : Fragment() {
    private var chatFeedView: ChatFeedView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return (inflater.inflate(R.layout.fragment_chat_feed, container, false) as ChatFeedView)
            .also { chatFeedView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chatFeedView?.onCreate()
    }

    override fun onResume() {
        super.onResume()
        chatFeedView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        chatFeedView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        chatFeedView?.onDestroy()
    }
}
