/*
 * Binds one user row of a RecyclerView list: name, avatar, a level line, an optional creator title
 * and a follow button styled as either follow or following. onBind stores the user in currentUser
 * and routes button taps through UserManager.promptSignupWall into follow or unfollow; unfollow
 * first asks for confirmation in a SimpleDialog. On success, both requests log an analytics event
 * chosen by adapterType, move the local user's nfg by one, set localFollowsUser and pass the user
 * to FollowingAndBlockManager. Holders are reused, so a callback restyles the button only while
 * its user's uid still matches currentUser.
 */
package com.brinetia.brinetia.profile

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.ChatRoomUser
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.CreatorRoomUser
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.user.FollowingAndBlockManager
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**
 * adapterType picks per-list behaviour: 1 enables the creator title, the room level and the
 * GAME_ROOM analytics names; 0 picks the CONTEST names; any other value picks the USER_LIST names.
 * backgroundColor is a theme attribute, resolved once in init.
 */
class UserListViewHolder(
    itemView: View,
    internal val adapterType: Int,
    @AttrRes backgroundColor: Int
) : RecyclerView.ViewHolder(itemView) {

    private val username: TextView = itemView.findViewById(R.id.list_username)
    private val userLevel: TextView = itemView.findViewById(R.id.list_level)
    private val avatarPicture: ImageView = itemView.findViewById(R.id.profile_image)
    private val userTitle: TextView = itemView.findViewById(R.id.list_user_title)
    internal val followButton: PressableButton = itemView.findViewById(R.id.follow_button)
    private val clickable: View = itemView.findViewById(R.id.clickable_area)

    /**
     * Last user given to onBind, null before the first bind; response callbacks compare against it
     * to detect that the holder has been rebound.
     */
    internal var currentUser: User? = null

    init {
        val context = itemView.context
        itemView.setBackgroundColor(context.getAttrColor(backgroundColor))
    }

    /**
     * Sends the follow request; the caller has already started the button's loading state.
     */
    internal fun follow(user: User) {
        val communicationManager = CommunicationManager.getInstance()
        communicationManager.addFollower(
            itemView.context,
            user.uid,
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    // Failure ends loading without the uid check, so it also clears loading on a
                    // row already rebound to someone else.
                    followButton.removeLoad(true)
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                        itemView.context,
                        errorDomain,
                        errorMessage,
                        errCode
                    )
                }

                override fun onSuccess(response: BrinetiaServerResponse?) {
                    val analyticsEvent = when (adapterType) {
                        1 -> "GAME_ROOM_FOLLOW_SUCCESS"
                        0 -> "CONTEST_FOLLOW_SUCCESS"
                        else -> "USER_LIST_FOLLOW_SUCCESS"
                    }
                    Analytics.logEvent(analyticsEvent)

                    // Skipped when there is no local user; otherwise the counter goes up by one,
                    // and unfollow mirrors it with a decrement.
                    UserManager.localUser()?.let {
                        it.nfg++
                    }
                    user.localFollowsUser = true
                    FollowingAndBlockManager.addUser(user)

                    // Pushes a conversation to the chat feed, marked as seen, only when parsing
                    // the response data yields a "conversation" object; a null result leaves the
                    // feed untouched.
                    val conversationJson = JSONParser.parseJSONObject(response?.data, "conversation")
                    if (conversationJson != null) {
                        val conversation = Conversation(conversationJson)
                        conversation.lastMessageSeen = true
                        ChatFeedManager.updateConversation(conversation, true, true)
                    }

                    // If the holder now shows another user, the button is left alone; the next
                    // onBind already reset its loading state and style.
                    if (user.uid == currentUser?.uid) {
                        followButton.removeLoad(true)
                        setUnfollowState()
                    }
                }
            }
        )
    }

    /**
     * Green-style button for a user not followed yet; used by onBind and by a successful unfollow.
     */
    internal fun setFollowState() {
        followButton.setMainString(itemView.context.getString(R.string.follow_caps))
        followButton.setTextColor(itemView.context.getAttrColor(R.attr.colorButtonText))
        followButton.setTopDrawable(R.attr.rounded_button)
        followButton.setBottomDrawable(R.attr.rounded_button_dark)
    }

    /**
     * Grey "following" look; setFollowState is its mirror, and the two are kept in step by onBind
     * and the request callbacks.
     */
    private fun setUnfollowState() {
        followButton.setMainString(itemView.context.getString(R.string.follow_button_following))
        followButton.setTextColor(itemView.context.getAttrColor(R.attr.colorGreyButtonText))
        followButton.setTopDrawable(R.attr.rounded_grey_button)
        followButton.setBottomDrawable(R.attr.rounded_grey_button_dark)
    }

    /**
     * Only the dialog's confirm button sends the request; the body bolds the user's name inside
     * the unfollow_body string.
     */
    internal fun unfollow(user: User) {
        val context = itemView.context
        val title = context.getString(R.string.unfollow_title)
        val body = StringHelper.insertBoldString(
            context,
            context.getString(R.string.unfollow_body),
            user.name
        )
        val confirmText = context.getString(R.string.unfollow)
        val cancelText = context.getString(R.string.cancel_button)

        // Shared by the confirm and dismiss listeners: confirm sets it so the dismiss listener
        // knows a request is in flight and must not stop the spinner.
        var unfollowConfirmed = false
        val confirmListener = View.OnClickListener {
            unfollowConfirmed = true
            val communicationManager = CommunicationManager.getInstance()
            communicationManager.removeFollower(
                itemView.context,
                user.uid,
                object : BrinetiaHttpResponseHandler() {
                    override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(
                            itemView.context,
                            errorDomain,
                            errorMessage,
                            errCode
                        )
                        followButton.removeLoad(true)
                    }

                    override fun onSuccess(response: BrinetiaServerResponse?) {
                        val analyticsEvent = when (adapterType) {
                            1 -> "GAME_ROOM_UNFOLLOW_SUCCESS"
                            0 -> "CONTEST_UNFOLLOW_SUCCESS"
                            else -> "USER_LIST_UNFOLLOW_SUCCESS"
                        }
                        Analytics.logEvent(analyticsEvent)

                        UserManager.localUser()?.let {
                            it.nfg--
                        }
                        user.localFollowsUser = false
                        // The same FollowingAndBlockManager call as in follow, now with
                        // localFollowsUser set to false.
                        FollowingAndBlockManager.addUser(user)

                        if (user.uid == currentUser?.uid) {
                            followButton.removeLoad(true)
                            setFollowState()
                        }
                    }
                }
            )
        }
        // Cancel clears loading, and the dismiss listener clears it again because no confirmation
        // was recorded.
        val cancelListener = View.OnClickListener {
            followButton.removeLoad(true)
        }
        // Keep the spinner running while a confirmed unfollow request is pending
        val dismissListener = DialogInterface.OnDismissListener {
            if (!unfollowConfirmed) {
                followButton.removeLoad(true)
            }
            unfollowConfirmed = false
        }
        SimpleDialog(
            context,
            "UNFOLLOW_USER",
            title,
            body,
            confirmText,
            cancelText,
            confirmListener,
            cancelListener,
            dismissListener
        ).show()
    }

    /**
     * Called for each bind, including reuse for a different user, so every view and listener is
     * reset here.
     */
    fun onBind(user: User) {
        currentUser = user
        username.text = user.name
        // Clearing first keeps a reused row from showing the previous user's avatar until the new
        // image is set.
        avatarPicture.setImageResource(0)
        ImageHelper.displayImageFromUrl(user.avatarUrl, avatarPicture)

        if (adapterType == 1 && user is CreatorRoomUser) {
            userTitle.visibility = View.VISIBLE
            userTitle.text = itemView.context.getString(R.string.game_room_creator)
        } else {
            userTitle.visibility = View.GONE
        }

        // Pairs a template with a number: for adapterType 1 and a ChatRoomUser it uses
        // roomGameLevel; otherwise it uses playerLevel. For a level of 7, "7" is inserted into the
        // chosen template on the next line.
        val (levelTemplate, level) = if (adapterType == 1 && user is ChatRoomUser) {
            StringInterpolator.getString(userLevel.context, R.string.game_room_level) to
                user.roomGameLevel
        } else {
            userLevel.context.getString(R.string.player_level) to user.playerLevel
        }
        userLevel.text = StringHelper.insertString(levelTemplate, level.toString())

        // Resetting the loading state covers a holder rebound while its previous user's request
        // was still pending.
        followButton.setSpinnerSize(15)
        followButton.removeLoad(true)
        if (user.localFollowsUser) {
            setUnfollowState()
        } else {
            setFollowState()
        }

        // Hidden for the signed-in user's own row; with no local user the null uid never equals a
        // non-null user.uid, so the button shows.
        followButton.visibility =
            if (UserManager.localUser()?.uid.equals(user.uid)) View.GONE else View.VISIBLE
        followButton.setOnClickListener {
            UserManager.promptSignupWall(
                it.context,
                "GUEST_CONVERT_FOLLOWUSER"
            ) {
                // Loading starts before either branch and ends on failure, on a matching success,
                // on cancel, on an unconfirmed dismiss or on the next onBind. The branch reads
                // localFollowsUser at tap time, and the callbacks flip that flag.
                followButton.addLoad()
                if (user.localFollowsUser) {
                    unfollow(user)
                } else {
                    follow(user)
                }
            }
        }

        // The as? cast yields null for a context that is not an Activity, and then the slide
        // transition is skipped.
        clickable.setOnClickListener(OneTimeClickListener {
            Profile.startProfileActivity(it.context, user.uid)
            (it.context as? Activity)?.overridePendingTransition(
                R.anim.slide_from_bottom,
                R.anim.nothing
            )
        })
    }
}
