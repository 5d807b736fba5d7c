package com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.ChatRoomUser
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.profile.LoaderUser
import com.brinetia.brinetia.profile.UserListAdapter
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.RecurringTask
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.dialogs.SimpleEditDialog
import com.brinetia.brinetia.views.NoDefaultSpinner
import com.brinetia.brinetia.views.pressableviews.PressableButton

import org.json.JSONArray

class GameRoomDetailsActivity : BrinetiaActivity() {

    private val mAdapter: UserListAdapter = UserListAdapter(1, R.attr.colorBackgroundDark)
    private var mRecyclerView: PaginatedRecycler? = null

    private var mFinished = false
    private var mMuted = false
    private lateinit var mGameRoom: GameRoom

    private var mRequesting = false

    /**
     * This function adds the online count to the view with id [R.id.online_count]
     */
    private fun addOnlineCount() {
        findViewById<TextView>(R.id.online_count).text =
            StringHelper.insertString(
                getString(R.string.game_room_online),
                mGameRoom.onlineCount.toString()
            )
    }

    /**
     * Hides the options button when the local user has no options, otherwise opens the
     * options spinner on click.
     */
    private fun addSpinnerListener() {
        val spinner = findViewById<NoDefaultSpinner>(R.id.spinner)
        val dots = findViewById<View>(R.id.dots_button)
        // Only general rooms hide the options button when the list is empty; other room types
        // always keep it.
        if (mGameRoom is GameRoom.GeneralGameRoom) {
            if (mGameRoom.getLocalChatRoomUser()
                    .getDetailsSpinnerOptions(this, mGameRoom, mMuted).isEmpty()
            ) {
                dots.visibility = View.INVISIBLE
                return
            }
        }
        dots.setOnClickListener {
            // The options are rebuilt on each click because the mute state may have changed since
            // the last one.
            val list = mGameRoom.getLocalChatRoomUser()
                .getDetailsSpinnerOptions(this, mGameRoom, mMuted)
            bindSpinner(spinner, list)
            spinner.performClick()
        }
    }

    /**
     * This functions binds the selection of one of the options of the spinner so that we make
     * a call to the local user to execute an action based on the choice.
     * This way we decouple the implementation of what should be printed in the spinner and
     * make it so each user decides which options they want to show. Not all users want to allow
     * the same actions.
     *
     * @param spinner The view in which we will inflate the selections
     * @param listOfText The list of selections that we will display on the spinner
     */
    private fun bindSpinner(spinner: NoDefaultSpinner, listOfText: List<String>) {
        val spinnerActions = listOfText.map<String, (parent: AdapterView<*>, view: View, i: Int, l: Long) -> Unit> { _ ->
            { _, _, i, _ ->
                mGameRoom.getLocalChatRoomUser().onDetailsSpinnerOptionSelected(this, mGameRoom, i, mMuted)
                // Index 0 flips the local mute flag only after the local user has acted on the old
                // value, so the next options list is built from the new state.
                if (i == 0) {
                    mMuted = !mMuted
                }
            }
        }

        spinner.bindActions(listOfText, spinnerActions) { view, i ->
            (view as? TextView)?.let {
                it.setTextColor(
                    if (i == 2) {
                        ContextCompat.getColor(
                            this,
                            R.color.immutableRed
                        )
                    } else {
                        getAttrColor(this, R.attr.textOnLight)
                    }
                )
            }
        }
    }

    /**
     * This funcion creates a [List<ChatRoomUser>] based on the data provided in [data]
     * @param data a JSONArray with multiple ChatRoomUser jsons
     * @return A [List<ChatRoomUser>] based on the data in [data]
     */
    private fun createListOfUsers(data: JSONArray): List<ChatRoomUser> {
        val listUsers = mutableListOf<ChatRoomUser>()
        // Entries that do not parse as objects are skipped, so the list can be shorter than the
        // array.
        for (i in 0 until (data.length())) {
            val chatJson = JSONParser.parseJSONObject(data, i)
            if (chatJson != null) {
                listUsers.add(ChatRoomUser.getChatRoomUser(chatJson))
            }
        }
        return listUsers
    }

    private fun fetchMembers() {
        // This flag keeps the scroll callback from starting a second request while one is still in
        // flight.
        mRequesting = true
        mAdapter.addLoader(LoaderUser())
        CommunicationManager.getInstance().getGameRoomMembers(
            this,
            mGameRoom.pid,
            mGameRoom.roomId,
            mAdapter.getPagingStamp(),
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(
                    errorDomain: String,
                    errorMessage: String,
                    errCode: Int
                ) {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                        this@GameRoomDetailsActivity,
                        errorDomain,
                        errorMessage,
                        errCode
                    )
                    // Only the in-flight flag is cleared on failure, not mFinished, so the next
                    // scroll retries the same page.
                    mRequesting = false
                    mAdapter.removeLoader()
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    val members =
                        JSONParser.parseJSONArray(response.data, "members")
                    // A page that adds no users marks the list as finished, so scrolling stops
                    // requesting more members.
                    if (mAdapter.addUsers(createListOfUsers(members!!)) == 0) {
                        mFinished = true
                    }
                    mRequesting = false
                    mAdapter.removeLoader()
                }
            })
    }

    /**
     * This function removes all the buttons used to join the game room
     */
    private fun removeButton() {
        findViewById<TextView>(R.id.game_room_cant_button).visibility = View.GONE
        findViewById<PressableButton>(R.id.game_room_join_button).visibility = View.GONE
    }

    private fun setUpAdapter() {
        // The details header is added before the first members page is requested.
        mAdapter.addGameRoomDetails(mGameRoom)
        fetchMembers()
        mRecyclerView?.setGetMoreItems {
            // Pagination asks for more only when the server has not run out and no request is
            // pending.
            if (!mFinished && !mRequesting) {
                fetchMembers()
            }
        }
    }

    private fun setUpButton() {
        val user = UserManager.localUser()
        // A privacy-restricted user is blocked before eligibility or level are checked.
        if (user != null && user.isOnlyMeUser()) {
            setUpCantButton(getString(R.string.game_room_unavailable_privacy), "")
            return
        }
        val eligibilityStatus = mGameRoom.userEligibility
        val game = GameManager.getInstance().getGame(mGameRoom.pid)
        // Eligibility 4 skips the level requirement
        if (eligibilityStatus != 4 && !mGameRoom.minimumLevelReached(game)) {
            setUpCantButton(
                StringInterpolator.getString(
                    this,
                    R.string.game_room_reach_level_join
                ), mGameRoom.minLevel.toString()
            )
            return
        }
        // User reached level, we check if they can join or if they can request to join
        when (eligibilityStatus) {
            // Any other status, including 4 once the level check is skipped, hides both the cant
            // and join buttons.
            1 -> setUpRequestButton()
            2 -> setUpCancelButton()
            3 -> setUpJoinButton()
            else -> removeButton()
        }
    }

    /*
     * This function sets up the given button to allow the user to cancel the request
     * they sent
     */
    private fun setUpCancelButton() {
        findViewById<TextView>(R.id.game_room_cant_button).visibility = View.GONE
        val button = findViewById<PressableButton>(R.id.game_room_join_button)
        button.setMainString(getString(R.string.game_room_cancel_request))
        button.setTopDrawable(R.attr.rounded_grey_button)
        button.setBottomDrawable(R.attr.rounded_grey_button_dark)
        button.visibility = View.VISIBLE

        val onSuccess = {
            if (button.isWaiting()) {
                button.removeLoad(true)
            }
            setUpRequestButton()
        }
        val onFailure = { errDomain: String, errMessage: String, errCode: Int ->
            if (button.isWaiting()) {
                button.removeLoad(true)
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this,
                    errDomain,
                    errMessage,
                    errCode
                )
            }
        }
        button.setOnClickListener {
            Analytics.logEvent("GAME_ROOM_REQUEST_CANCEL", mGameRoom.bundle, this)
            button.addLoad()
            UltraRoomManager.currentGameChatRoomManager
                ?.cancelGameRoomRequest(this, mGameRoom, onSuccess, onFailure)
        }
    }

    /**
     * This function sets up the text view which displays the string used in the properties
     * of the view with id[R.id.game_room_cant_button].
     *
     * It also modifies the expected string using [StringHelper.insertString]
     *
     *  @param base The base string which we will use for [StringHelper.insertString]
     *  @param insertion The string that we want to insert in [base]
     */
    private fun setUpCantButton(base: String, insertion: String) {
        val cantButton = findViewById<TextView>(R.id.game_room_cant_button)
        cantButton.text = StringHelper.insertString(base, insertion)
        cantButton.visibility = View.VISIBLE
        // The join button is made INVISIBLE rather than GONE, so it keeps its space in the layout.
        findViewById<PressableButton>(R.id.game_room_join_button).visibility = View.INVISIBLE
    }

    /*
 * This function sets up the given button so that it can be used by the user
 * to join the group
 */
    private fun setUpJoinButton() {
        findViewById<TextView>(R.id.game_room_cant_button).visibility = View.GONE
        val button = findViewById<PressableButton>(R.id.game_room_join_button)
        button.setMainString(getString(R.string.game_room_join))
        button.setTopDrawable(R.attr.rounded_button)
        button.setBottomDrawable(R.attr.rounded_button_dark)
        button.visibility = View.VISIBLE

        val onSuccess = {
            if (!isDestroyed) {
                if (button.isWaiting()) {
                    button.removeLoad(false)
                }
                removeButton()
                val intent = Intent(this, GameRoomChatActivity::class.java)
                intent.putExtra("room_id_arg", mGameRoom.roomId)
                // Same extra keys that onCreate reads here, so a receiver can fall back to the
                // serialized room when the id lookup fails.
                intent.putExtra("room_arg", mGameRoom)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                // The details screen is closed once the chat opens, so going back from the chat
                // does not return here.
                finish()
            }
        }
        val onFailure = { errDomain: String, errMessage: String, errCode: Int ->
            if (button.isWaiting()) {
                button.removeLoad(true)
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this,
                    errDomain,
                    errMessage,
                    errCode
                )
            }
        }
        button.setOnClickListener {
            Analytics.logEvent("GAME_ROOM_JOIN", mGameRoom.bundle, this)
            button.addLoad()
            UltraRoomManager.currentGameChatRoomManager
                ?.joinGameRoom(this, mGameRoom, onSuccess, onFailure)
        }
    }

    /*
     * This function sets up the given button so that it can be used by the user
     * to request access to the group.
     * It creates a [SimpleEditDialog] with two buttons, [R.string.game_room_request] and
     * [R.string.cancel_button]. If the button pressed is [R.string.game_room_request] then the
     * text in the box is sent along with the request to join
     */
    private fun setUpRequestButton() {
        findViewById<TextView>(R.id.game_room_cant_button).visibility = View.GONE
        val button = findViewById<PressableButton>(R.id.game_room_join_button)
        button.setMainString(getString(R.string.game_room_request_to_join))
        button.setTopDrawable(R.attr.rounded_button)
        button.setBottomDrawable(R.attr.rounded_button_dark)
        button.visibility = View.VISIBLE

        val onSuccess = {
            if (button.isWaiting()) {
                button.removeLoad(true)
            }
            setUpCancelButton()
        }
        val onFailure = { errDomain: String, errMessage: String, errCode: Int ->
            if (button.isWaiting()) {
                button.removeLoad(true)
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this,
                    errDomain,
                    errMessage,
                    errCode
                )
            }
        }
        button.setOnClickListener {
            // The dismiss callback may also run after a send, so this flag keeps the loader
            // showing until the request's own success or failure callback clears it.
            var sent = false
            Analytics.logEvent("GAME_ROOM_JOIN_REQUEST", mGameRoom.bundle, this)
            button.addLoadDisableOnTest()
            SimpleEditDialog(
                this,
                "GAME_ROOM_JOIN_REQUEST",
                StringHelper.insertString(getString(R.string.game_room_join_title), mGameRoom.title)
                ,
                R.string.game_room_join_hint,
                R.string.game_room_request,
                R.string.cancel_button,
                {
                    // On positive
                    sent = true
                    Analytics.logEvent("GAME_ROOM_REQUEST_SEND", mGameRoom.bundle, this)
                    UltraRoomManager.currentGameChatRoomManager
                        ?.requestToJoinGameRoom(
                            this,
                            mGameRoom,
                            it,
                            onSuccess,
                            onFailure
                        )
                },
                {
                    //Dismiss method
                    Analytics.logEvent("GAME_ROOM_REQUEST_CLOSE", mGameRoom.bundle, this)
                    if (button.isWaiting() && !sent) {
                        button.removeLoad(true)
                    }
                }
            ).show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide-down exit animation is applied after the default back handling has finished
        // the screen.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_details)

        val roomId = intent?.getStringExtra("room_id_arg") ?: ""

        // The manager's copy of the room is preferred and the serialized extra is only a fallback;
        // with neither, the screen closes before any view is set up.
        val room = UltraRoomManager.getGameRoom(roomId) ?: intent.getSerializableExtra("room_arg") as? GameRoom
        if (room == null) {
            finish()
        } else {
            mGameRoom = room
            // Registering the room lets the id lookups in onResume find it later.
            UltraRoomManager.addGameRoom(mGameRoom)
            setUpButton()
            addSpinnerListener()
            addOnlineCount()
            mRecyclerView = findViewById(R.id.room_recycler)
            mRecyclerView?.layoutManager = LinearLayoutManager(this)
            mRecyclerView?.adapter = mAdapter
            setUpAdapter()
            findViewById<View>(R.id.back_button).setOnClickListener {
                onBackPressed()
            }
            ScreenUtils.setDarkStatusBar(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // The removal listener and the polling only run while the screen is in front; onResume
        // installs them again.
        UltraRoomManager.currentGameChatRoomManager?.setGameRoomRemoveListener(null)
        updateRoom.stop()
    }

    override fun onResume() {
        super.onResume()
        mAdapter.checkUsers()
        // Another screen may have flagged the chat as finished while this one was paused.
        if (UltraRoomManager.currentGameChatRoomManager?.finishChat == true) {
            finish()
            return
        }
        updateRoom.start()
        // This picks up changes made while paused, and rebuilds the header only when the details
        // actually differ.
        UltraRoomManager.getGameRoom(mGameRoom.roomId)?.let {
            if (!mGameRoom.equalsDetails(it)) {
                mGameRoom = it
                mAdapter.addGameRoomDetails(it)
            }
        }
        UltraRoomManager.currentGameChatRoomManager?.setGameRoomRemoveListener {
            if (mGameRoom.roomId == it.roomId) {
                // Setting the flag makes other screens close too when they next resume.
                UltraRoomManager.currentGameChatRoomManager?.finishChat = true
                finish()
            }
        }
    }

    private val updateRoom = RecurringTask {
        CommunicationManager.getInstance().pingGameRooms(this@GameRoomDetailsActivity, "")
        UltraRoomManager.currentGameChatRoomManager
            ?.updateGameRoom(this@GameRoomDetailsActivity, mGameRoom, {
                // The header is rebuilt only when the member count changes, but the room and
                // online count are refreshed on every tick.
                if (mGameRoom.memberCount != it.memberCount) {
                    mAdapter.addGameRoomDetails(it)
                }
                mGameRoom = it
                addOnlineCount()
            }, null)
    }
}
