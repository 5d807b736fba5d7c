/*
 * Shows another user's profile, looked up by the uid passed in the launching intent, and lets the
 * local user follow, unfollow, chat with, block or report that user. onCreate checks for a local
 * user and a uid, wires the buttons and starts fetchLeaderboardProfile. On success, setUpProfile
 * builds the User, conversation and block state and fills every view. Follow and unfollow requests
 * update the button, the follower count text, the conversation and FollowingAndBlockManager. A
 * recurring task polls the online status while the screen is in front. It is started once the
 * profile has loaded and stopped in onPause.
 */
package com.brinetia.brinetia.leaderboards

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.common.stringutils.JSONParser.parseJSONArray
import com.brinetia.common.stringutils.JSONParser.parseJSONBoolean
import com.brinetia.common.stringutils.JSONParser.parseJSONLong
import com.brinetia.common.stringutils.JSONParser.parseJSONObject
import com.brinetia.common.stringutils.JSONParser.parseJSONString
import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.dialogs.BlockUserDialog
import com.brinetia.brinetia.chat.dialogs.ReportDialog
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.dialogs.SweetLoader
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.mixlist.gamelists.RecentAdapterNetflix
import com.brinetia.brinetia.privatechat.PrivateChatActivity
import com.brinetia.brinetia.profile.Blockable
import com.brinetia.brinetia.profile.RecentlyPlayedAdapter
import com.brinetia.brinetia.profile.UserListActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.stringutils.TimeStrings
import com.brinetia.brinetia.user.FollowingAndBlockManager
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.RecurringTask
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.FollowButton
import com.brinetia.brinetia.views.NoDefaultSpinner
import com.brinetia.brinetia.views.SmoothScrollView
import com.brinetia.brinetia.views.pressableviews.PressableButton

import java.util.ArrayList
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements Blockable through block, unblock and forceBlockDialog. The block callbacks only
 * change local state: mBlockState and the conversation's blocked flag.
 */
class LeaderboardProfile : BrinetiaActivity(), Blockable {

    companion object {
        const val UID_ARG = "uid"
        /**
         * Cut-off in milliseconds for setOnlineStatus. A user last seen less than 60000 ms ago
         * counts as active.
         */
        private const val ONE_MINUTE = 60000L
    }

    /**
     * True when the local user has blocked this profile. It is set from the "blocked" field in
     * setUpProfile, from FollowingAndBlockManager in onResume, and by block/unblock. It picks the
     * spinner label and, negated, is passed to BlockUserDialog.
     */
    private var mBlockState: Boolean = false

    /**
     * Created lazily on first show, so it is built only once the activity is running.
     */
    private val mProgressDialog: SweetLoader by lazy { SweetLoader(this) }
    /**
     * Read from the UID_ARG intent extra in onCreate. If the extra is missing, the activity
     * finishes before any request uses it.
     */
    private lateinit var uid: String
    /**
     * Stays empty until setUpProfile stores the shortened display name. forceBlockDialog passes it
     * to BlockUserDialog.
     */
    private var username: String = ""
    /**
     * Null when the profile response carries no "conversation" object. In that case the chat
     * button starts nothing and reports go out with an empty cid.
     */
    private var mConversation: Conversation? = null
    /**
     * Assigned only in setUpProfile. Reading it before a profile response has arrived throws, so
     * onResume checks isInitialized before it starts polling.
     */
    private lateinit var user: User
    private lateinit var localUser: User

    /**
     * These lazy lookups must first run after setContentView in onCreate, or findViewById would
     * not find the views.
     */
    private val followersValue: TextView by lazy { findViewById(R.id.followers_value)}
    private val followingValue: TextView by lazy { findViewById(R.id.following_value) }
    private val followButton: FollowButton by lazy { findViewById(R.id.follow_button)}
    private val chatButton: PressableButton by lazy { findViewById(R.id.chat_button)}
    private val buttonContainer: ConstraintLayout by lazy { findViewById(R.id.buttonContainer)}

    /**
     * Each run calls getOnlineStatus, which writes into user, so the task must not start before
     * setUpProfile has set user.
     */
    private val onlineStatusRefresh = RecurringTask { getOnlineStatus() }

    /**
     * Shows the loader, requests the profile and, on success, fills the views and starts polling.
     * This is the only fetch that shows the loader; the one in onResume runs silently.
     */
    private fun fetchLeaderboardProfile(){
        mProgressDialog.show()

        val communicationManager = CommunicationManager.getInstance()
        communicationManager.getLeaderboardProfile(this, uid, System.currentTimeMillis(),
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    mProgressDialog.dismiss()
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                        this@LeaderboardProfile,
                        errorDomain,
                        errorMessage,
                        errCode
                    )
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    mProgressDialog.dismiss()
                    // setUpProfile must run before polling starts, because getOnlineStatus reads
                    // and writes user.
                    setUpProfile(response.data)
                    onlineStatusRefresh.start()
                }
            })
    }

    @SuppressLint("SetTextI18n")
    internal fun followUser() {
        chatButton.isEnabled = false
        // The conversation is marked active locally before the follow request is sent, and its
        // previous state is restored if the request fails.
        val prevActive = mConversation?.active
        if(mConversation != null){
            mConversation!!.active = true
            ChatFeedManager.updateConversation(mConversation!!, requestServer = true, localOnly = true)
        }
        // Puts the follow button into its loading state; removeLoad in either callback ends it.
        followButton.addLoad()
        val communicationManager = CommunicationManager.getInstance()
        communicationManager.addFollower(this, uid, object : BrinetiaHttpResponseHandler() {
            @SuppressLint("InflateParams")
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                followButton.removeLoad(true)
                chatButton.isEnabled = true
                if(mConversation != null && prevActive != null){
                    mConversation!!.active = prevActive
                    ChatFeedManager.updateConversation(mConversation!!, requestServer = true, localOnly = true)
                }
                // For domain "Chat" with code 563 or 566, the rollback above still happens but no
                // error dialog is shown.
                if(errorDomain == "Chat" && (errCode == 563 || errCode == 566)){ return }
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this@LeaderboardProfile,
                    errorDomain,
                    errorMessage,
                    errCode
                )
            }
            @SuppressLint("SetTextI18n")
            override fun onSuccess(response: BrinetiaServerResponse) {
                Analytics.logEvent("PROFILE_OTHER_FOLLOW_SUCCESS")
                followButton.removeLoad(true)
                // The Following state is applied only after the load animation ends. The listener
                // then removes itself, so later animations do not apply it again.
                followButton.setAnimationEndListener {
                    followButton.setFollowing()
                    followButton.setAnimationEndListener(null)
                }
                // A conversation returned by the server replaces the local one and is marked as
                // seen before it is saved to the chat feed.
                JSONParser.parseJSONObject(response.data, "conversation")?.let { cObj ->
                    mConversation = Conversation(cObj).apply {
                        lastMessageSeen = true
                    }
                    ChatFeedManager.updateConversation(mConversation!!, requestServer = true, localOnly = true)
                }

                // The count is read back from the TextView, which depends on setUpProfile having
                // written a plain integer there. For example, "12" becomes "13".
                val prevFollowers = followersValue.text.toString().toInt()
                followersValue.text = (prevFollowers + 1).coerceAtLeast(0).toString()
                chatButton.isEnabled = true
                // Updates the cached user so other screens that read FollowingAndBlockManager see
                // the new follow relation.
                user.localFollowsUser = true
                FollowingAndBlockManager.addUser(user)
            }
        })
    }

    /**
     * Only "silver", "gold" and "platinum" change anything. They set the matching ring and badge
     * images and make both views visible. Any other value leaves the frame and badge as they were.
     */
    private fun setUpLoyaltyAvatarFrame(loyaltyLevel: String){
        if(loyaltyLevel == "silver" || loyaltyLevel == "gold" || loyaltyLevel == "platinum"){
            val avatarFrame = findViewById<ImageView>(R.id.avatar_frame)
            val avatarBadge = findViewById<ImageView>(R.id.avatar_badge)
            when (loyaltyLevel) {
                "silver" -> {
                    avatarFrame.setImageDrawable(createDrawable(R.drawable.avatar_loyalty_silver_ring))
                    avatarBadge.setImageDrawable(createDrawable(R.drawable.avatar_loyalty_silver_badge))
                }
                "gold" -> {
                    avatarFrame.setImageDrawable(createDrawable(R.drawable.avatar_loyalty_gold_ring))
                    avatarBadge.setImageDrawable(createDrawable(R.drawable.avatar_loyalty_gold_badge))
                }
                "platinum" -> {
                    avatarFrame.setImageDrawable(createDrawable(R.drawable.avatar_loyalty_platinum_ring))
                    avatarBadge.setImageDrawable(createDrawable(R.drawable.avatar_loyalty_platinum_badge))
                }
            }
            avatarFrame.visibility = View.VISIBLE
            avatarBadge.visibility = View.VISIBLE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setUpProfile(data: JSONObject){
        val userObj = parseJSONObject(data, "user")

        if(userObj == null) {
            finish()
            return
        }

        user = User(userObj).apply {
            // The follow flags come from the top-level response, not from the user object. They
            // pick one of three button states, and following takes priority over follow-back.
            userFollowsLocal = parseJSONBoolean(data, "puid_follows_uid")
            localFollowsUser = parseJSONBoolean(data, "uid_follows_puid")

            if(localFollowsUser) followButton.setFollowing()
            else if(userFollowsLocal) followButton.setFollowBack()
            else followButton.setFollow()
        }

        mBlockState = parseJSONBoolean(data, "blocked")
        // Records the block relation in the shared manager, which is where onResume reads it back
        // from.
        FollowingAndBlockManager.addToBlock(uid, mBlockState)

        parseJSONObject(data, "conversation")?.let { cObj ->
            mConversation = Conversation(cObj)
        }

        // The shortened name is kept in username through apply, then shown in upper case using the
        // default locale.
        findViewById<TextView>(R.id.profile_username).text = StringHelper.chopEmail(user.name).apply { username = this }.uppercase(Locale.getDefault())

        findViewById<TextView>(R.id.total_player_experience_word).text = getString(R.string.total_player_experience)
        findViewById<TextView>(R.id.highest_level_reached_word).text = StringInterpolator.getString(this, R.string.highest_game_level_reached)

        // Whole-number division on totalTime in milliseconds. For example, 5,430,000 ms is 90
        // minutes, which gives 1 hour and 90 - 60 = 30 minutes.
        val mTimePlayedHours = (user.totalTime/1000/60/60)
        val mTimePlayedMinutes = (user.totalTime/1000/60 - 60 * mTimePlayedHours)
        findViewById<TextView>(R.id.total_time_played).text = StringHelper.insertStrings(getString(R.string.time_played_num),
            listOf(TimeStrings.intToString(mTimePlayedHours.toInt()), mTimePlayedMinutes.toString())
        )

        findViewById<TextView>(R.id.total_game_experience).text = StringHelper.insertString(getString(R.string.game_gxp), TimeStrings.intToString(user.totalGXP))

        findViewById<TextView>(R.id.total_player_experience).text =
            StringHelper.insertString(getString(R.string.player_experience_num), TimeStrings.intToString(user.totalPXP))

        // Uses the singular string only when exactly one game was played.
        findViewById<TextView>(R.id.total_games_played).text =
            StringHelper.insertString(
                getString(if(user.totalGames == 1) R.string.game_played_num else R.string.games_played_num),
                TimeStrings.intToString(user.totalGames)
            )

        findViewById<TextView>(R.id.highest_game_level_reached).text =
            StringHelper.insertString(StringInterpolator.getString(this, R.string.level_num), TimeStrings.intToString(user.highestLevel))

        findViewById<TextView>(R.id.total_units_earned).text = TimeStrings.intToString(user.totalUnits)

        // Levels below 10 are padded to two digits, so 7 shows as "07" and 12 as "12".
        findViewById<TextView>(R.id.profile_level).text = if(user.playerLevel < 10) "0${user.playerLevel}" else user.playerLevel.toString()
        // The bar runs from 0 to the experience needed for the current level, filled up to the
        // experience earned so far.
        findViewById<ProgressBar>(R.id.profile_progress).apply {
            this.max = user.pxpForLevel
            this.progress = user.pxp
        }
        // First inserts pxpForLevel into the profile_pxp string using placeholder '2'. It then
        // inserts pxp in the accent colour.
        findViewById<TextView>(R.id.profile_pxp).text = StringHelper.insertColoredString(
            this, StringHelper.insertString(getString(R.string.profile_pxp), TimeStrings.intToString(user.pxpForLevel), '2'),
            TimeStrings.intToString(user.pxp), R.attr.colorAccent, false
        )

        ImageHelper.displayImageFromUrl(user.avatarUrl, findViewById<ImageView>(R.id.profile_image))

        // The units box is hidden only when the user has no units. Otherwise it keeps its layout
        // state.
        if(user.totalUnits == 0) findViewById<View>(R.id.units_box).visibility = View.GONE

        // A user for whom isOnlyMeUser is true gets the only_me_layout, whose close button goes
        // back. Otherwise the profile_layout, made invisible in onCreate, is shown.
        if(user.isOnlyMeUser()) {
            findViewById<View>(R.id.only_me_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.only_me_x).setOnClickListener { onBackPressed() }
        } else findViewById<View>(R.id.profile_layout).visibility = View.VISIBLE

        val recentlyPlayed = createRecentlyPlayed(parseJSONArray(data, "installs"))
        // The whole recently-played section is hidden when no game passes the filter in
        // createRecentlyPlayed.
        if(recentlyPlayed.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.recently_played).apply {
                layoutManager = LinearLayoutManager(
                    this@LeaderboardProfile,
                    RecyclerView.HORIZONTAL,
                    false
                )
                // The "game_lists" feature flag chooses which adapter renders the same list of
                // games.
                adapter = if(FeatureManager.checkEnabled("game_lists")){
                    RecentAdapterNetflix(recentlyPlayed)
                } else RecentlyPlayedAdapter(recentlyPlayed)
            }
        } else findViewById<ConstraintLayout>(R.id.recently_played_section).visibility = View.GONE

        findViewById<TextView>(R.id.replays_label).text = getString(if(user.totalGames == 1) R.string.game else R.string.games)
        findViewById<BrinetiaBoldTextView>(R.id.replays_value).text = user.totalGames.toString()
        // Counts are clamped at zero, so a negative value from the server displays as 0.
        followingValue.text = user.nfg.coerceAtLeast(0).toString()
        followersValue.text = user.nfr.coerceAtLeast(0).toString()

        if(user.localFollowsUser) followButton.setFollowing()
        else if(user.userFollowsLocal) followButton.setFollowBack()
        else followButton.setFollow()

        findViewById<TextView>(R.id.profile_description).apply {
            visibility = if(user.desc.isEmpty()) View.GONE else View.VISIBLE
            text = user.desc
        }

        // Shows the online status from the profile data right away, before the first poll returns.
        val lsn = user.lsn
        val lpgn = user.lpgn
        setOnlineStatus(lsn, lpgn)

        // The loyalty frame is set up only when the "loyalty_status" feature is enabled.
        if (FeatureManager.checkEnabled("loyalty_status")) {
            val loyaltyLevel = user.loyaltyLevel
            setUpLoyaltyAvatarFrame(loyaltyLevel)
        }
    }

    /**
     * Shows the spinner and binds one action per label. The lambdas are listed in the same order
     * as the labels built in onCreate: block or unblock first, report second. Changing one order
     * without the other would swap the actions.
     */
    private fun setUpSpinner(spinnerView: NoDefaultSpinner, listOfText: List<String>){
        spinnerView.apply {
            visibility = View.VISIBLE
            bindActions(listOfText, listOf(
                { _: AdapterView<*>, _: View, _: Int, _: Long -> forceBlockDialog(false) },
                { _: AdapterView<*>, _: View, _: Int, _: Long ->
                    ReportDialog(this@LeaderboardProfile,
                        2, mConversation?.cid ?: "", uid, user.name, this@LeaderboardProfile,
                        listOf(R.string.reason_offensive_bio, R.string.reason_spam, R.string.reason_impersonating)
                    ).apply {
                        setBio(user.desc)
                        show()
                    }
                }
            ))
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun unfollowUser() {
        chatButton.isEnabled = false
        followButton.setFollowingLoading()
        followButton.addLoad()
        val communicationManager = CommunicationManager.getInstance()
        communicationManager.removeFollower(this, uid, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                followButton.removeLoad(true)
                followButton.setFollowing()
                chatButton.isEnabled = true
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this@LeaderboardProfile,
                    errorDomain,
                    errorMessage,
                    errCode
                )
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                Analytics.logEvent("PROFILE_OTHER_UNFOLLOW_SUCCESS")
                // The follower count goes down by one and is clamped at zero. For example, "5"
                // becomes "4" and "0" stays "0".
                val prevFollowers = followersValue.text.toString().toInt()
                followersValue.text = (prevFollowers - 1).coerceAtLeast(0).toString()

                followButton.setImage(0)
                followButton.removeLoad(true)
                // After the animation, the button shows Follow Back if this user still follows the
                // local user, or plain Follow if not.
                followButton.setAnimationEndListener {
                    if(user.userFollowsLocal) followButton.setFollowBack()
                    else followButton.setFollow()
                    followButton.setAnimationEndListener(null)
                }
                chatButton.isEnabled = true
                // Updates the cached user so other screens that read FollowingAndBlockManager see
                // the unfollow.
                user.localFollowsUser = false
                FollowingAndBlockManager.addUser(user)
            }
        })
    }


    /**
     * Blockable callback. It marks the profile blocked and saves the conversation's blocked flag
     * to the chat feed, if a conversation exists.
     */
    override fun block() {
        mBlockState = true
        if(mConversation != null){
            mConversation!!.blocked = true
            ChatFeedManager.updateConversation(mConversation!!, requestServer = true, localOnly = true)
        }
    }

    /**
     * Builds the game list for the recently-played row. Entries that fail to parse as objects are
     * skipped. A game is kept only if its value is above 0 or its level is above 1. For example,
     * value 0 and level 1 is dropped, but value 0 and level 2 is kept.
     */
    fun createRecentlyPlayed(recentlyPlayedJsonArray: JSONArray): List<Game>{
        val games: MutableList<Game> = ArrayList()

        for(i in 0 until recentlyPlayedJsonArray.length()){
            parseJSONObject(recentlyPlayedJsonArray, i)?.let { gObj ->
                Game(gObj).apply {
                    if(this.gameValue > 0 || this.gameLevel > 1) games.add(this)
                }
            }
        }
        return games
    }

    /**
     * The negated block state is passed on, so the dialog receives false when the user is already
     * blocked.
     */
    override fun forceBlockDialog(wouldYouLike: Boolean) {
        BlockUserDialog(this, username, uid, wouldYouLike, !mBlockState, this)
    }

    /**
     * Refreshes only the online fields of user and redraws the status. Failures are ignored, and
     * the next run of the recurring task tries again.
     */
    fun getOnlineStatus(){
        val communicationManager = CommunicationManager.getInstance()
        communicationManager.getOnlineStatus(this, uid,object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {}

            override fun onSuccess(response: BrinetiaServerResponse) {
                // A missing "lsn" becomes 0, which is far more than a minute ago, so the user
                // shows as offline. An empty "lpgn" keeps the last known game name.
                val newLsn = parseJSONLong(response.data, "lsn", 0)
                val newLpgn = parseJSONString(response.data, "lpgn")

                user.lsn = newLsn
                if(newLpgn.isNotEmpty()) user.lpgn = newLpgn

                setOnlineStatus(user.lsn, user.lpgn)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun setOnlineStatus(lastSeenOnline: Long, lastPlayedGame: String){
        val now = System.currentTimeMillis()
        val onlineDot = findViewById<ImageView>(R.id.online_status_dot)
        val onlineGame = findViewById<TextView>(R.id.online_status_game)
        val onlineText = findViewById<TextView>(R.id.online_status_text)
        // For example, a user last seen 45 s ago is active and one seen 90 s ago is offline. A
        // timestamp later than now gives a negative difference and also counts as active.
        val active = now-lastSeenOnline < ONE_MINUTE

        val statusTextId = when {
            active -> {
                onlineDot.setImageResource(getResourceId(R.attr.icon_online_dot))
                // When the last played game is "Brinetia", the user is shown as online with no
                // game name. Any other name shows "playing" with that name.
                if(lastPlayedGame == "Brinetia"){
                    onlineGame.text = ""
                    R.string.online
                } else {
                    onlineGame.text = lastPlayedGame
                    R.string.playing
                }
            }
            else -> {
                onlineGame.text = ""
                onlineDot.setImageResource(getResourceId(R.attr.icon_offline_dot))
                R.string.offline
            }
        }

        onlineText.text = getString(statusTextId)

        mConversation?.let { conversation ->
            conversation.pOnline = active
            ChatFeedManager.updateConversation(conversation, requestServer = true, localOnly = true)
        }
    }

    /**
     * Plays the slide-to-bottom exit animation whenever the screen is left with back, including
     * from the close buttons.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    /**
     * Sets up the layout and all click handlers. It ends early with finish if there is no local
     * user or no uid extra.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setDarkStatusBar(this)
        setContentView(R.layout.activity_profile)

        findViewById<SmoothScrollView>(R.id.scroll_view).apply {
            this.isVerticalScrollBarEnabled = false
            this.isHorizontalScrollBarEnabled = false
        }

        // finish().let { return } finishes the activity and returns from onCreate, so nothing
        // below runs without a local user and a uid.
        localUser = UserManager.localUser() ?: finish().let { return }
        uid = intent.getStringExtra(UID_ARG) ?: finish().let { return }

        findViewById<TextView>(R.id.profile_x).apply {
            visibility = View.VISIBLE
            setOnClickListener { onBackPressed() }
        }

        // The profile stays invisible until setUpProfile chooses which layout to show.
        findViewById<View>(R.id.profile_layout).visibility = View.INVISIBLE
        fetchLeaderboardProfile()

        // The spinner is rebuilt on every tap, so its first label matches the current block state.
        findViewById<View>(R.id.dots_button).setOnClickListener {
            val spinnerOptions = listOf(if(mBlockState) getString(R.string.unblock) else getString(R.string.block), getString(R.string.option_report))
            setUpSpinner(
                findViewById<NoDefaultSpinner>(R.id.spinner),
                spinnerOptions
            )
            findViewById<NoDefaultSpinner>(R.id.spinner).performClick()
        }

        findViewById<View>(R.id.following_click).setOnClickListener {
            Analytics.logEvent("PROFILE_OTHER_CLICK_FOLLOWING")
            // The following and followers screens both open UserListActivity for the same uid.
            // Only the title, empty-state image and the isFollowing flag differ.
            startActivity(Intent(this, UserListActivity::class.java)
                .putExtra("title", resources.getString(R.string.following_list_title))
                .putExtra("follow_image", R.drawable.no_following_bear)
                .putExtra("isFollowing", true)
                .putExtra("uid", uid)
            )

            (it.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }

        findViewById<View>(R.id.follower_click).setOnClickListener {
            Analytics.logEvent("PROFILE_OTHER_CLICK_FOLLOWERS")
            startActivity(Intent(this, UserListActivity::class.java)
                .putExtra("title", resources.getString(R.string.followers_list_title))
                .putExtra("follow_image", R.drawable.no_followers_bear)
                .putExtra("isFollowing", false)
                .putExtra("uid", uid)
            )

            (it.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }

        // The chat button opens the private chat for mConversation.
        chatButton.apply {
            this.setSpinnerSize(15)
            this.setOnClickListener {
                Analytics.logEvent("PROFILE_OTHER_CLICK_CHAT")
                // Clickability is restored after a chat is launched. With no conversation,
                // the button stays clickable.
                if(mConversation != null) this.isClickable = false
                mConversation?.let { convo ->
                    val intent = Intent(this@LeaderboardProfile, PrivateChatActivity::class.java)
                    intent.putExtra("conversation", convo)
                    startActivity(intent)
                    this.isClickable = true
                }
            }
        }

        // Links the follow button to the button container and the chat button before its click
        // handler is set.
        followButton.apply {
            this.setLayout(buttonContainer)
            this.setSpinnerSize(15)
            this.setChatButton(chatButton)
            this.setOnClickListener {
                Analytics.logEvent("PROFILE_OTHER_CLICK_FOLLOW")
                // States 0 and 2 follow the user, state 1 unfollows
                when(this.currentState){
                    0,
                    2 -> followUser()
                    1 -> unfollowUser()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops on pause. It is started again on resume once the profile has loaded,
        // or from fetchLeaderboardProfile's success handler.
        onlineStatusRefresh.stop()
    }

    override fun onResume() {
        // Runs after onCreate on first start as well, so that start sends two profile requests,
        // and whichever finishes last sets the views. The block state read here is overwritten by
        // the "blocked" field once the response arrives.
        super.onResume()

        mBlockState = FollowingAndBlockManager.getBlockRelation(uid)
        // Polling restarts here only once a profile has loaded, because getOnlineStatus needs
        // user.
        if(::user.isInitialized) onlineStatusRefresh.start()
        val communicationManager = CommunicationManager.getInstance()
        communicationManager.getLeaderboardProfile(this, uid, System.currentTimeMillis(), object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this@LeaderboardProfile,
                    errorDomain,
                    errorMessage,
                    errCode
                )
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                setUpProfile(response.data)
            }
        })

        // The follow and chat buttons are hidden when the local user is an isOnlyMeUser user.
        buttonContainer.visibility = if(localUser.isOnlyMeUser()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Blockable callback. It clears the block state and saves the conversation's blocked flag as
     * false, if a conversation exists.
     */
    override fun unblock() {
        mBlockState = false
        if(mConversation != null){
            mConversation!!.blocked = false
            ChatFeedManager.updateConversation(mConversation!!, requestServer = true, localOnly = true)
        }
    }
}
