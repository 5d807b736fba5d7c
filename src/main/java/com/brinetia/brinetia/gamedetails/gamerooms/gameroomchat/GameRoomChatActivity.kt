/*
 * Runs the chat screen for one game room. It resolves the room from the launching intent and
 * registers it with UltraRoomManager. It then wires a ChatWebSocket, GameRoomMessageAdapter,
 * GameRoomEditText and ChatManager together, so that message, connect and minimum-level events
 * update the input box, the online count and the push subscription. onCreate builds the views and
 * managers once. onResume reconnects or tops up messages, adopts a newer room object and starts a
 * recurring ping; onPause stops the ping and clears the callbacks it set, and onDestroy
 * disconnects. mGameRoom is shared state that every helper reads and several callbacks replace or
 * mutate.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatManager
import com.brinetia.brinetia.chat.ChatWebSocket
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomrequests.JoinRequestActivity
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.sheets.ChatOptionsSheet
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.RecurringTask
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.GameIconWithEmoji
import com.brinetia.brinetia.views.NoDefaultSpinner
import kotlin.math.max

class GameRoomChatActivity : BrinetiaActivity() {

    /**
     * Assigned in onCreate before any reader runs; if no room can be found, the activity finishes
     * and returns before anything touches it.
     */
    private lateinit var mGameRoom: GameRoom
    private var mEditText: GameRoomEditText? = null
    private var mChatManager: ChatManager? = null
    private var mMessageAdapter: GameRoomMessageAdapter? = null
    /**
     * Becomes true after the first batch or single message arrives, and onResume only calls
     * subscribe once this is set.
     */
    private var messagesLoaded = false
    /**
     * Screen-local copy of the mute state, fed to the spinner options and flipped when option 0 is
     * chosen; subscribe checks MuteManager instead.
     */
    private var mMuted = false

    /**
     * Started in onResume and stopped in onPause; each run replaces mGameRoom with the manager's
     * refreshed copy and redraws the online count.
     */
    private val onlineStatusPing = RecurringTask(task = {
        CommunicationManager.getInstance().pingGameRooms(this, "")
        UltraRoomManager.currentGameChatRoomManager?.run {
            this.updateGameRoom(this@GameRoomChatActivity, mGameRoom, {
                mGameRoom = it
                addOnlineCount()
            }, null)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ScreenUtils.setStatusBarLightText(this, true)
        setContentView(R.layout.activity_game_room_chat)

        noChatImageOff()

        findViewById<View>(R.id.back_arrow_button).setOnClickListener {
            onBackPressed()
        }

        // Looks up the cached room by "room_id_arg" first, then the serialized "room_arg"; when
        // both fail, the return leaves onCreate so nothing below reads the uninitialised room.
        intent?.getStringExtra("room_id_arg").orEmpty().also { roomId ->
            mGameRoom = UltraRoomManager.getGameRoom(roomId) ?:
                    (intent.getSerializableExtra("room_arg") as? GameRoom) ?: run {
                finish()
                return
            }
        }

        UltraRoomManager.run {
            addGameRoom(mGameRoom)
            // Keeps the existing manager only when it serves the same pid, so opening a room of
            // another game gets a fresh GameRoomManager.
            if (this.currentGameChatRoomManager?.pid != mGameRoom.pid) {
                this.currentGameChatRoomManager = GameRoomManager(mGameRoom.pid)
            }
        }

        mMuted = MuteManager.isMuted(mGameRoom.roomId)

        // initializeEditText must run first, because initializeChatManager only builds
        // mChatManager when mEditText is non-null; swapping them leaves the chat without a
        // manager.
        initializeEditText()
        initializeChatManager()
        addSpinnerListener()
        setUpActionBar()
    }

    private fun noChatImageOn() {
        findViewById<View>(R.id.no_chat_image).visibility = View.VISIBLE
        findViewById<View>(R.id.no_chat_text).visibility = View.VISIBLE
    }

    private fun noChatImageOff() {
        findViewById<View>(R.id.no_chat_image).visibility = View.GONE
        findViewById<View>(R.id.no_chat_text).visibility = View.GONE
    }

    private fun initializeChatManager() {
        val recycler = findViewById<PaginatedRecycler>(R.id.room_recycler)
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {})
        val socket = ChatWebSocket(mGameRoom.socketURI, mGameRoom.roomId)
        val messageAdapter = GameRoomMessageAdapter(this, mGameRoom, socket, recycler)
        mMessageAdapter = messageAdapter
        mEditText?.let {
            // The last argument is true only for state 3, while checkEditText moves rooms from
            // state 1 to 2.
            mChatManager = ChatManager(
                this, recycler, messageAdapter, socket, it,
                mGameRoom.chatManagerType,
                mGameRoom.state == 3
            )
            // After a batch loads, this refreshes input and count, and calls subscribe(false),
            // which does nothing for GeneralGameRoom.
            mChatManager?.onMessagesAdded = { _, _ ->
                messagesLoaded = true
                subscribe(false)
                checkEditText()
                addOnlineCount()
            }
            // Personal messages pass onMessage = true, which is the only path that can subscribe a
            // GeneralGameRoom.
            mChatManager?.onMessageAdded = { _, personalMessage ->
                messagesLoaded = true
                checkEditText()
                mGameRoom.timeStamp = System.currentTimeMillis()
                if (personalMessage) {
                    subscribe(true)
                }
            }
            // Applies "mlv" only when it is positive; dev users get 0 so they are never gated.
            // Example: mlv 5 gives minLevel 5 for a normal user and 0 for a dev, while mlv 0
            // leaves the adapter's value unchanged.
            mChatManager?.onRoomConnect = {
                val minLevel = JSONParser.parseJSONInteger(it, "mlv")
                if (minLevel > 0) {
                    messageAdapter.minLevel =
                        if (UserManager.localUser()?.isDev == true) 0 else minLevel
                    checkEditText()
                }
            }
        }
    }

    private fun initializeEditText() {
        mEditText = findViewById(R.id.message_text)
        val roomTitle = findViewById<TextView>(R.id.room_title)
        mEditText?.gameRoom = mGameRoom
        roomTitle.text = mGameRoom.title
        setEditPrivacyVisibility()
    }

    private fun addSpinnerListener() {
        val spinner = findViewById<NoDefaultSpinner>(R.id.spinner)
        // The option list is rebuilt on every click so it reflects the current mMuted and room
        // state.
        findViewById<View>(R.id.dots_button).also { view ->
            view.setOnClickListener {
                bindSpinner(spinner,
                    mGameRoom.getLocalChatRoomUser().getChatSpinnerOptions(this, mGameRoom, mMuted))
                spinner.performClick()
            }
        }
    }

    private fun bindSpinner(spinner: NoDefaultSpinner, listOfText: List<String>) {
        // Every option gets the same handler; it forwards the position and the pre-toggle mMuted
        // before flipping it for position 0.
        spinner.bindActions(listOfText,
            listOfText.map { _ -> { _: AdapterView<*>, _: View, position: Int, _: Long ->
                mGameRoom.getLocalChatRoomUser().onChatSpinnerOptionSelected(this, mGameRoom,
                    position, mMuted)
                // The first option toggles mute
                if (position == 0) {
                    mMuted = !mMuted
                }
            } })
    }

    private fun addRequestButton() {
        val requestButton = findViewById<ImageView>(R.id.requests_button)
        // The same ImageView is passed for both view parameters.
        mGameRoom.getLocalChatRoomUser().setUpRequestButton(this, requestButton, requestButton,
            mGameRoom)
    }

    private fun addOnlineCount() {
        // Shows the larger of the room's onlineCount and what the adapter has counted (0 before
        // the adapter exists). Example: room 3, adapter 7 shows 7.
        findViewById<TextView>(R.id.online_count).text = StringHelper.insertString(
            getString(R.string.game_room_online),
            max(mGameRoom.onlineCount, mMessageAdapter?.minOnlineCount ?: 0).toString()
        )
    }

    private fun subscribe(onMessage: Boolean) {
        // General rooms subscribe only when the local user sent the message.
        if (mGameRoom is GameRoom.GeneralGameRoom && !onMessage) return
        // Stamps both timestamps, stores the room as active in UltraRoomManager, subscribes its
        // push topic and sends a conversation ping.
        if (!MuteManager.isMuted(mGameRoom.roomId) && mGameRoom.canSubscribe()) {
            mGameRoom.userTimeStamp = System.currentTimeMillis()
            mGameRoom.timeStamp = System.currentTimeMillis()
            UltraRoomManager.run {
                this.addActiveRoom(mGameRoom)
                this.replaceGameRoom(mGameRoom)
            }
            FirebaseTopicManager.subscribe(mGameRoom.roomId, 2)
            CommunicationManager.getInstance().conversationPing(this, mGameRoom.roomId)
        }
    }

    private fun checkEditText() {
        // checkText receives the connection state and minimum level. When it returns true, a room
        // in state 1 moves to state 2, is written back to the manager, and the dots button is
        // rebound.
        if (mEditText?.checkText(mChatManager?.isConnected() == true,
                mMessageAdapter?.minLevel ?: 0) == true) {
            if (mGameRoom.state == 1) {
                mGameRoom.state = 2
                UltraRoomManager.currentGameChatRoomManager?.replaceGameRoom(mGameRoom)
                addSpinnerListener()
            }
        }
    }

    private fun setUpActionBar() {
        addOnlineCount()
        findViewById<GameIconWithEmoji>(R.id.icon_emoji).also { emoji ->
            emoji.addImages(mGameRoom)
            // Opens the game's details, reordering an existing instance to the front, and closes
            // this chat; if GameManager has no such game, the click does nothing.
            findViewById<View>(R.id.icon_emoji_click).setOnClickListener(OneTimeClickListener{
                GameManager.getInstance().getGame(mGameRoom.pid)?.run {
                    GameDetails.startActivity(this@GameRoomChatActivity, this,
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    finish()
                }
            })
        }
        findViewById<View>(R.id.top_bar).also {
            it.setBackgroundColor(mGameRoom.color)
            ScreenUtils.setStatusBarFromColorInt(this, mGameRoom.color)
        }
    }

    private fun setEditPrivacyVisibility() {
        val unAvailablePrivacyLayout =
            findViewById<ConstraintLayout>(R.id.unavailable_for_privacy)
        // Only-me users see the privacy notice instead of the input; INVISIBLE keeps the layout
        // space. This runs on each resume so a setting change made elsewhere takes effect.
        if (UserManager.localUser()?.isOnlyMeUser == true) {
            mEditText?.visibility = View.INVISIBLE
            unAvailablePrivacyLayout?.visibility = View.VISIBLE
        } else {
            mEditText?.visibility = View.VISIBLE
            unAvailablePrivacyLayout?.visibility = View.INVISIBLE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the exit animation with a slide down.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        mChatManager?.disconnect()
    }

    override fun onResume() {
        super.onResume()
        UltraRoomManager.run {
            // The early return exits onResume entirely, because run is inline, so the ping is not
            // started for a chat that is closing.
            if (currentGameChatRoomManager?.finishChat == true) {
                finish()
                return
            }
            // Clears the unread count and cancels the notification whose id is the room id's
            // hashCode().
            mGameRoom.unreadMessages = 0
            if (messagesLoaded) {
                subscribe(false)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(
                mGameRoom.roomId.hashCode())
            // Reconnects when disconnected; otherwise it fetches more only below CHAT_REFRESH.
            // Example: 12 items triggers fetchMessages(true), 25 does nothing.
            if (mChatManager?.isConnected() != true) {
                mChatManager?.connect()
            } else if ((mChatManager?.itemCount()
                    ?: 0) < CHAT_REFRESH
            ) {
                mChatManager?.fetchMessages(true)
            }
            // When the manager holds a room not equal to the current one, it becomes the current
            // room and the title and action bar are redrawn.
            this.getGameRoom(mGameRoom.roomId)?.also { newRoom ->
                if (newRoom != mGameRoom) {
                    mGameRoom = newRoom
                    mEditText?.gameRoom = newRoom
                    findViewById<TextView>(R.id.room_title).text = newRoom.title
                    setUpActionBar()
                }
            }
            addRequestButton()
            checkEditText()
            // The request flag is consumed only when the room can have requests; otherwise it
            // stays set for a later resume.
            if (mGameRoom.request) {
                if (mGameRoom.canHaveRequests()) {
                    mGameRoom.request = false
                    startActivity(
                        Intent(this@GameRoomChatActivity, JoinRequestActivity::class.java)
                            .putExtra("room_id_arg", mGameRoom.roomId)
                    )
                }
            }
            // Closes the screen if this room is removed while visible; onPause clears the
            // listener.
            currentGameChatRoomManager?.setGameRoomRemoveListener {
                if (mGameRoom.roomId == it.roomId) {
                    finish()
                }
            }
        }
        onlineStatusPing.start()
        // Restores the empty-chat image callback that onPause replaced with a no-op.
        mChatManager?.showChatImageListener = { if (it) noChatImageOn() else noChatImageOff() }
        setEditPrivacyVisibility()
    }

    override fun onPause() {
        super.onPause()
        ChatOptionsSheet.cancelShow()
        // Records the room as active on the way out, subject to the same checks as any
        // subscribe(false) call.
        subscribe(false)
        UltraRoomManager.currentGameChatRoomManager?.setGameRoomRemoveListener(null)
        onlineStatusPing.stop()
        // Ignore empty-chat updates while paused
        mChatManager?.showChatImageListener = { }
    }

    companion object {
        /**
         * Minimum loaded message count below which a resumed, connected chat fetches more.
         */
        const val CHAT_REFRESH = 20
    }

    /**
     * Reads the lateinit room, so it is only valid after onCreate has found one.
     */
    val roomId: String
        get() = mGameRoom.roomId
}
