package com.brinetia.brinetia.views

import android.content.Context
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**
 * The follow button of another user's profile. It shows one of three states; while the local user
 * follows the other, the chat button beside it is shown too.
 */
class FollowButton(context: Context, attributeSet: AttributeSet?) : PressableButton(context, attributeSet) {
    companion object {
        const val FOLLOW = 0
        const val FOLLOWING = 1
        const val FOLLOW_BACK = 2
    }

    var currentState = FOLLOW
        private set

    private var layout: ViewGroup? = null
    private var chatButton: View? = null

    fun setLayout(layout: ViewGroup) {
        this.layout = layout
    }

    fun setChatButton(chatButton: View) {
        this.chatButton = chatButton
    }

    fun setFollow() {
        applyState(FOLLOW, R.string.follow_button_follow, false)
    }

    fun setFollowing() {
        applyState(FOLLOWING, R.string.follow_button_following, true)
    }

    fun setFollowBack() {
        applyState(FOLLOW_BACK, R.string.follow_button_follow_back, false)
    }

    /**
     * The unfollow request is pending: the button keeps its "following" look until it answers.
     */
    fun setFollowingLoading() {
        applyState(FOLLOWING, R.string.follow_button_following, true)
    }

    private fun applyState(state: Int, text: Int, showChat: Boolean) {
        currentState = state
        layout?.let { TransitionManager.beginDelayedTransition(it) }
        setMainString(context.getString(text))
        chatButton?.visibility = if (showChat) View.VISIBLE else View.GONE
    }
}
