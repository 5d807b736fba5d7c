/*
 * Shows a one-to-one conversation passed in the intent, either as an incoming request with accept
 * and decline buttons or as a regular chat with a text field. onCreate builds the ChatWebSocket,
 * message adapter and ChatManager, then hooks ChatManager callbacks that keep the conversation
 * record in ChatFeedManager current as messages arrive. onResume re-reads the conversation from
 * ChatFeedManager, re-checks the follow and block relations, reconnects or refetches messages and
 * starts the online status ping, which onPause stops. The block and report menu goes through a
 * spinner, and the Blockable callbacks update the shared conversation record.
 */
package com.brinetia.brinetia.privatechat

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.ChatManager
import com.brinetia.brinetia.chat.ChatWebSocket
import com.brinetia.brinetia.chat.OnlineStatusSender
import com.brinetia.brinetia.chat.dialogs.BlockUserDialog
import com.brinetia.brinetia.chat.dialogs.ReportDialog
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.leaderboards.LeaderboardProfile
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.profile.Blockable
import com.brinetia.brinetia.sheets.ChatOptionsSheet
import com.brinetia.brinetia.user.FollowingAndBlockManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.NoDefaultSpinner
import com.brinetia.brinetia.views.pressableviews.PressableButton
import java.util.Locale

class PrivateChatActivity : BrinetiaActivity(), Blockable {

    /**
     * CHAT_REFRESH is the message count below which onResume refetches on a live connection: with
     * 12 items loaded it fetches, and with 20 or more it does not. MIN_TEXT_SIZE and MAX_TEXT_SIZE
     * are the dip bounds for auto-sizing the name header.
     */
    companion object {
        const val CONVERSATION_EXTRA = "conversation"
        const val CHAT_REFRESH = 20
        const val MIN_TEXT_SIZE = 25
        const val MAX_TEXT_SIZE = 35
    }

    /**
     * This holds the conversation from the intent at first, and onResume swaps it for
     * ChatFeedManager's copy whenever the feed has one.
     */
    private var mConversation: Conversation? = null
    private var mChatManager: ChatManager? = null
    private var mEditText: PrivateChatEditText? = null
    /**
     * The ping is started in onResume and stopped in onPause, so it only runs while the screen is
     * in the foreground.
     */
    private val onlineStatusPing = OnlineStatusSender(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_chat)

        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        noChatImageOff()
        val closeChat = findViewById<View>(R.id.close_chat)
        closeChat.setOnClickListener {
            onBackPressed()
        }
        // If the extra is missing or not a Conversation, the activity redirects and returns early.
        // mConversation, mEditText and mChatManager then stay null, and the later methods reach
        // them only through safe calls.
        val c = intent.getSerializableExtra(CONVERSATION_EXTRA) as? Conversation
        if (c == null) {
            AppManager.goToAppropriateScreen(this)
            return
        }

        mEditText = findViewById(R.id.message_text)
        val messageList = findViewById<PaginatedRecycler>(R.id.scroll_view)
        mConversation = c
        // A user state of -2 is an incoming chat request that still has to be accepted or declined
        if (c.userState == -2) {
            setUpChatRequest(c)
        } else {
            setUpRegularChat()
        }


        val name = findViewById<TextView>(R.id.name)
        val dev = findViewById<TextView>(R.id.dev)

        // The header shrinks in 1 dip steps from 35 down to 25 dip so that long names still fit on
        // one line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            name,
            MIN_TEXT_SIZE,
            MAX_TEXT_SIZE,
            1,
            TypedValue.COMPLEX_UNIT_DIP
        )
        mEditText?.name = c.pName
        name.text = c.pName.uppercase(Locale.getDefault())

        name.setOnClickListener {
            // The profile only opens for users who are not only-me users.
            if (!c.otherUserIsOnlyMeUser()) {
                val scene = Intent(this, LeaderboardProfile::class.java)
                scene.putExtra("uid", c.pUid)
                startActivity(scene)
            }
        }

        var devText: String
        if (c.isDev) {
            name.setTextColor(getAttrColor(R.attr.colorAccent))
            devText = getString(R.string.isdev)
        } else {
            name.setTextColor(getAttrColor(R.attr.colorPrimaryText))
            devText = ""
        }

        dev.text = devText


        val unavailiable = findViewById<ConstraintLayout>(R.id.unavailable_for_privacy)
        val unavailiableText = findViewById<TextView>(R.id.privacy_chat_message)
        // Both checks can hold at once. The local only-me message is written second, so it
        // replaces the other user's message.
        if (c.otherUserIsOnlyMeUser()) {
            unavailiableText.text = getString(R.string.this_user_is_private)
            mEditText?.visibility = View.INVISIBLE
            unavailiable?.visibility = View.VISIBLE
        }
        val localUser = UserManager.localUser()
        if (localUser?.isOnlyMeUser() == true) {
            unavailiableText.text = getString(R.string.chat_is_unavailable_only_me)
            mEditText?.visibility = View.INVISIBLE
            unavailiable?.visibility = View.VISIBLE
        }
        val localUid = UserManager.localUser()?.uid

        val url = "chat/conversation?room=" + c.cid + "&uid=" + localUid

        val webSocket = ChatWebSocket(url, c.cid)

        val ma = PrivateChatMessageAdapter(this, c, webSocket, messageList)

        mEditText?.let {

            // The manager is only created when the text field exists, so every callback below
            // assumes a non-null edit text.
            mChatManager =
                ChatManager(this, messageList, ma, webSocket, it, 2, false)

            // Each batch of loaded messages re-evaluates whether sending is allowed, based on the
            // current connection state.
            mChatManager?.onMessagesAdded = { success, _ ->
                mEditText?.checkText(mChatManager?.isConnected() == true)
            }

            // Each new message updates the conversation. From state 0 it sends a chat request, and
            // from state -1 it approves one. The state is set to 1 before the request goes out, so
            // later messages do not repeat it. The last message and the current time are then
            // written to the feed.
            mChatManager?.onMessageAdded = { msg, _ ->

                mEditText?.checkText(mChatManager?.isConnected() == true)
                mConversation?.let { conversation ->
                    if (conversation.userState == 0) {
                        conversation.userState = 1
                        CommunicationManager.getInstance().sendChatRequest(
                            this,
                            conversation.pUid,
                            BrinetiaHttpResponseHandler()
                        )
                    } else if (conversation.userState == -1) {
                        conversation.userState = 1
                        CommunicationManager.getInstance().approveChatRequest(
                            this,
                            conversation.cid,
                            conversation.pUid,
                            BrinetiaHttpResponseHandler()
                        )
                    }
                    conversation.lastMessage = msg.message
                    conversation.unix = System.currentTimeMillis()
                    mConversation = conversation
                    ChatFeedManager.updateConversation(conversation, true, true)
                }
            }

            // Once the room connects, sending is enabled without waiting for a connection check.
            mChatManager?.onRoomConnect = {
                mEditText?.checkText(true)
            }

            bindBlockAndReport()
        }
    }

    private fun bindBlockAndReport() {
        // The menu list is rebuilt on every tap because the block or unblock label depends on the
        // blocked flag at that moment.
        val spinner = findViewById<NoDefaultSpinner>(R.id.spinner)!!
        findViewById<View>(R.id.dots).setOnClickListener {
            val list = mutableListOf<String>()
            val blocked = mConversation?.blocked == true
            // Position 0 is block or unblock and position 1 is report. This must match the order
            // of the actions given to setUpSpinner.
            list.add(getString(if (blocked) R.string.unblock else R.string.block))
            list.add(getString(R.string.option_report))
            setUpSpinner(spinner, list)
            spinner.performClick()
        }
    }

    private fun noChatImageOff() {
        findViewById<View>(R.id.no_chat_image).visibility = View.GONE
        findViewById<View>(R.id.no_chat_text).visibility = View.GONE
    }

    private fun noChatImageOn() {
        findViewById<View>(R.id.no_chat_image).visibility = View.VISIBLE
        findViewById<View>(R.id.no_chat_text).visibility = View.VISIBLE
    }

    /**
     * Puts the accept button into a loading state and asks the server to approve. The callbacks
     * return early when the button is no longer waiting. On success, it drops the request from the
     * feed, sets the state to 1, connects the chat and swaps the buttons for the text field. On
     * failure, it clears the loading state and shows the error.
     */
    private fun onApprove(c: PressableButton, chatRequest: Conversation) {
        Analytics.logEvent("APPROVE_CHAT_REQUEST")
        c.addLoad()
        CommunicationManager.getInstance().approveChatRequest(this, chatRequest.cid, chatRequest.pUid,
            object: BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse) {
                    if (!c.isWaiting) {
                        return
                    }
                    Analytics.logEvent("APPROVE_CHAT_REQUEST_SUCCESS")
                    c.removeLoad(false)
                    mConversation?.let {
                        ChatFeedManager.removeChatRequest(it.pUid)
                        it.userState = 1
                        ChatFeedManager.updateConversation(it, true, true)
                    }
                    mChatManager?.connect()

                    val buttonsHolder = findViewById<View>(R.id.buttons_holder)
                    buttonsHolder.visibility = View.GONE
                    mEditText?.visibility = View.VISIBLE
                    val scrollView = findViewById<PaginatedRecycler>(R.id.scroll_view)
                    val params = scrollView.layoutParams as ConstraintLayout.LayoutParams
                    // The list is re-anchored above the text field, mirroring setUpRegularChat. If
                    // there is no text field, 0 is used as the id.
                    params.bottomToTop = mEditText?.id ?: 0
                    scrollView.layoutParams = params
                }

                override fun onFailure(errDomain: String, errMessage: String, httpCode: Int) {
                    if (!c.isWaiting) {
                        return
                    }
                    c.removeLoad(true)
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(this@PrivateChatActivity, errDomain, errMessage, httpCode)
                }
            })

    }
    /**
     * The request is removed from the feed and the screen closes before the server call is made. A
     * failed decline only shows an error dialog and does not restore the request.
     */
    private fun onDecline(chatRequest: Conversation) {
        Analytics.logEvent("DECLINE_CHAT_REQUEST")
        chatRequest.pUid.let {
            ChatFeedManager.removeChatRequest(it)
        }
        onBackPressed()

        CommunicationManager.getInstance()
            .declineChatRequest(this, chatRequest.cid, chatRequest.pUid, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(serverResponse: BrinetiaServerResponse) {
                Analytics.logEvent("DECLINE_CHAT_REQUEST_SUCCESS")
            }

            override fun onFailure(errDomain: String, errMessage: String, httpCode: Int) {
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@PrivateChatActivity, errDomain, errMessage, httpCode)
            }
        })
    }

    /**
     * Shows the accept and decline buttons, hides the text field and anchors the bottom of the
     * message list above the buttons.
     */
    private fun setUpChatRequest(c: Conversation) {
        Analytics.logEvent("SET_UP_CHAT_REQUEST")
        val buttonsHolder = findViewById<View>(R.id.buttons_holder)
        val accept = findViewById<PressableButton>(R.id.accept_button)
        val decline = findViewById<PressableButton>(R.id.decline_button)

        buttonsHolder.visibility = View.VISIBLE
        accept.setMainString(getString(R.string.chat_request_accept))
        accept.setOnClickListener {
            onApprove(accept, c)
        }
        decline.setMainString(getString(R.string.chat_request_decline))
        decline.setOnClickListener {
            onDecline(c)
        }
        mEditText?.visibility = View.GONE

        val scrollView = findViewById<PaginatedRecycler>(R.id.scroll_view)
        // This listener inherits the keyboard-hiding behavior from RegularChatScrollListener
        // unchanged.
        scrollView.addOnScrollListener(ChatRequestScrollListener())
        val params = scrollView.layoutParams as ConstraintLayout.LayoutParams
        params.bottomToTop = buttonsHolder.id
        scrollView.layoutParams = params
    }

    /**
     * Hides the request buttons, shows the text field and anchors the bottom of the message list
     * above the text field.
     */
    private fun setUpRegularChat() {
        Analytics.logEvent("SET_UP_PRIVATE_CHAT")
        val buttonsHolder = findViewById<View>(R.id.buttons_holder)
        buttonsHolder.visibility = View.GONE

        mEditText?.visibility = View.VISIBLE
        val scrollView = findViewById<PaginatedRecycler>(R.id.scroll_view)
        scrollView.addOnScrollListener(RegularChatScrollListener())
        val params = scrollView.layoutParams as ConstraintLayout.LayoutParams
        params.bottomToTop = mEditText?.id ?: 0
        scrollView.layoutParams = params
    }

    override fun onPause() {
        super.onPause()

        ChatOptionsSheet.cancelShow()
        // subscribe runs before updateFeed, so the topic subscription uses the conversation state
        // as it was on leaving the screen.
        subscribe()

        Analytics.logEvent("LEAVE_PRIVATE_CHAT_ACTIVITY")
        updateFeed()

        onlineStatusPing.stop()
        // A no-op listener stops the chat manager from toggling the empty-chat views while the
        // screen is paused. onResume installs the real listener again.
        mChatManager?.showChatImageListener = { }
    }

    override fun onResume() {
        super.onResume()
        val conversation = ChatFeedManager.getConversation(mConversation?.cid)
        if (conversation != null) {
            // If the feed's copy is no longer a pending request but the local copy still is, the
            // request was accepted elsewhere, so the layout switches to the regular chat.
            if (conversation.userState != -2 && mConversation?.userState == -2) {
                setUpRegularChat()
            }
            mConversation = conversation
        }

        // This is true only when the other user is known to FollowingAndBlockManager, the local
        // user does not follow them, the chat is not with a dev and it is not a pending request.
        // For example, a non-dev chat in state 1 whose user was unfollowed closes the screen. An
        // unknown user yields false, and the chat stays open.
        val isNotFollowingOfDev = FollowingAndBlockManager.getUser(mConversation?.pUid ?: "")?.let {
            !it.localFollowsUser && (!(mConversation?.isDev ?: false) && mConversation?.userState != -2)
        } ?: false

        if (isNotFollowingOfDev) {
            finish()
            return
        }

        // The block relation is re-read on every resume, and the warning dialog appears each time
        // the chat is found blocked.
        mConversation?.also {
            it.blocked = FollowingAndBlockManager.getBlockRelation(it.pUid)
            if (it.blocked) {
                showBlockedWarning()
            }
        }

        updateFeed()

        val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        // Notifications for this chat use the hash code of the conversation id as their id, so
        // that one is cleared. With no conversation, id 0 is cleared.
        manager?.cancel(mConversation?.cid?.hashCode() ?: 0)

        // A disconnected manager reconnects. A connected one only refetches when fewer than
        // CHAT_REFRESH messages are loaded. When mChatManager is null, the comparison is false and
        // the else branch calls nothing.
        if (mChatManager?.isConnected() == false) {
            mChatManager?.connect()
        } else {
            if ((mChatManager?.itemCount() ?: 0) < CHAT_REFRESH) {
                mChatManager?.fetchMessages(true)
            }
        }
        mEditText?.checkText(mChatManager?.isConnected() == true)

        onlineStatusPing.start()
        mChatManager?.showChatImageListener = { v ->
            if (v) noChatImageOn() else noChatImageOff()
        }
    }

    /**
     * Unmutes the room and subscribes to its topic only for an active, unblocked, unmuted
     * conversation in state 1.
     */
    private fun subscribe() {
        mConversation?.let { conversation ->
            if (!conversation.blocked &&
                conversation.active &&
                !MuteManager.isMuted(conversation.cid) &&
                conversation.userState == 1) {
                MuteManager.unmuteRoom(conversation.cid, 0)
                FirebaseTopicManager.subscribe(conversation.cid, 0)
            }
        }
    }

    /**
     * Marks the last message as seen, writes that to the feed and pings the server for this
     * conversation. It runs on both resume and pause.
     */
    private fun updateFeed() {
        mConversation?.let { conversation ->
            conversation.lastMessageSeen = true
            ChatFeedManager.updateConversation(conversation, true, false)
            CommunicationManager.getInstance().conversationPing(this, conversation.cid)
        }
    }

    private fun setUpSpinner(spinner: NoDefaultSpinner, listOfText: List<String>) {
        // The first action opens the block dialog with activateBlock false. The second opens a
        // report dialog with four fixed reasons, passing this activity as the Blockable.
        val onclick1 = { _: AdapterView<*>, _: View, _: Int, _: Long ->
            forceBlockDialog(false)
        }
        val onClick2 = { _: AdapterView<*>, _: View, _: Int, _:Long ->
            if (mConversation != null) {
                val c = mConversation!!
                val reportChatDialog = ReportDialog(this, 2, c.cid, c.pUid, c.pName, this, listOf(R.string.reason_harassment, R.string.reason_spam_links, R.string.reason_hate, R.string.reason_sex))
                reportChatDialog.show()
            }
        }
        spinner.bindActions(listOfText,  listOf(onclick1, onClick2))
    }

    /**
     * Blocking marks the conversation blocked in the feed and closes the chat. Unblocking below
     * updates the flag but keeps the screen open.
     */
    override fun block() {
        mConversation?.let { conversation ->
            conversation.blocked = true
            ChatFeedManager.updateConversation(conversation, true, true)
        }
        finish()
    }

    override fun unblock() {
        mConversation?.let { conversation ->
            conversation.blocked = false
            ChatFeedManager.updateConversation(conversation, true, true)
        }
    }

    private fun showBlockedWarning() {
        // This skips the dialog when the activity is already finishing.
        if (this.isFinishing) return
        val title = getString(R.string.block_warning_title)
        val message = getString(R.string.block_warning_message)
        val closeString = getString(R.string.ok_button)
        val dialog = SimpleDialog(this, "BLOCKED_USER_ALERT", title, message, closeString)
        dialog.show()
    }

    /**
     * This returns an empty string when no conversation is loaded.
     */
    fun getCID(): String {
        return mConversation?.cid ?: ""
    }


    override fun forceBlockDialog(activateBlock: Boolean) {
        mConversation?.let {
            // The dialog receives the inverse of the current blocked flag along with the caller's
            // activateBlock.
            BlockUserDialog(this, it.pName, it.pUid, activateBlock, !it.blocked, this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The chat connection stays open across pause and resume and is only torn down here.
        mChatManager?.disconnect()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The screen leaves by sliding down, while the entering screen does not animate.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    // Dragging the messages hides the keyboard
    private open inner class RegularChatScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) Keyboard.hideKeyboard(this@PrivateChatActivity)
        }
    }

    /**
     * This adds no behavior and uses the same drag-to-hide-keyboard handling as the regular chat.
     */
    private inner class ChatRequestScrollListener : RegularChatScrollListener()
}
