package com.brinetia.brinetia.main

import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.webkit.WebView

import androidx.annotation.AttrRes

import com.facebook.notifications.NotificationsManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.bonus.invite.InviteHelper
import com.brinetia.brinetia.bonus.invite.InviteManager
import com.brinetia.brinetia.bonus.invite.InviteSpecialActivity
import com.brinetia.brinetia.bonus.invite.InviteSpecialBottomSheet
import com.brinetia.brinetia.bonus.newsletter.JoinNewsletterDialog
import com.brinetia.brinetia.campaigns.CampaignPromptManager
import com.brinetia.brinetia.chat.dialogs.BannedDialog
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.contests.ContestActivity
import com.brinetia.brinetia.contests.ContestCompleteActivity
import com.brinetia.brinetia.contests.ContestManager
import com.brinetia.brinetia.dailyplay.DailyPlayCompleteActivity
import com.brinetia.brinetia.dialogs.AutoClickerDialog
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.dialogs.NotificationDialogManager
import com.brinetia.brinetia.dialogs.PredefinedDialogs
import com.brinetia.brinetia.dialogs.RootDetectedDialog
import com.brinetia.brinetia.dialogs.RootDetectedDialogManager
import com.brinetia.brinetia.fraud.AutoClickerManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.GameSensitiveActivity
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.dialogs.PermissionsDialog
import com.brinetia.brinetia.gamedetails.dialogs.UsageDialog
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomNotificationManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.ledger.UnitLedgerManager
import com.brinetia.brinetia.levelups.LevelUp
import com.brinetia.brinetia.levelups.LevelUpBundle
import com.brinetia.brinetia.levelups.LevelUpList
import com.brinetia.brinetia.loyaltystatus.LoyaltyNotificationManager
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog
import com.brinetia.brinetia.main.dialogs.LevelUpInviteDialog
import com.brinetia.brinetia.main.dialogs.PowerSaverDialog
import com.brinetia.brinetia.main.dialogs.WelcomeBonusActivity
import com.brinetia.brinetia.main.dialogs.WhatsNewActivity
import com.brinetia.brinetia.mars.MarsRoverManager
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.more.MoreActivity
import com.brinetia.brinetia.navigation.NavigationManager
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.notifications.buildhabit.BuildHabitNotificationManager
import com.brinetia.brinetia.notifications.chat.PrivateChatNotificationManager
import com.brinetia.brinetia.notifications.contest.ContestNotificationManager
import com.brinetia.brinetia.notifications.dailyplay.DailyPlayNotificationManager
import com.brinetia.brinetia.notifications.earlyattraction.EarlyAttractionNotificationManager
import com.brinetia.brinetia.notifications.earlyattraction.GuestSignupNotificationManager
import com.brinetia.brinetia.notifications.keephabit.KeepHabitNotificationManager
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.profile.create.CreateProfileActivity
import com.brinetia.brinetia.profile.create.OverlayActivity
import com.brinetia.brinetia.profile.create.dialogs.UsernameRequestDialog
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.receivers.WakeReceiver
import com.brinetia.brinetia.reward.RewardManager
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.services.NotificationService
import com.brinetia.brinetia.signup.permissions.PermissionsBottomSheet
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.tips.newuser.NewUserTipManager
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserAttribution
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.DataCollectionManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.UnitAwareActivity

/**
 * Main activity of the Brinetia app. Entry point into the user-facing app.
 */
class MainActivity : GameSensitiveActivity(), UnitAwareActivity {
    private var mVersionDialog: Dialog? = null
    private var mUsageDialog: GenericDialog? = null

    private var mHelper: MainHelper? = null
    private var mPowerSaverDialog: PowerSaverDialog? = null

    private var mRecreating = false

    /**
     * Check the server for a newer app version and prompt the user to update.
     */
    private fun checkForUpdates() {
        CommunicationManager.getInstance().forceUpdateCheck(this, object : BrinetiaHttpResponseHandler() {
            // A new handler is built on every call, so both values start at 0.0 for each check.
            var onlineVersion = 0.0
            var lVersion = 0.0

            // Check for forced update and prompt user to update if it is forced
            override fun onSuccess(response: BrinetiaServerResponse) {
                super.onSuccess(response)
                try {
                    onlineVersion = response.serverResponse.getDouble("ver")
                    // versionName must parse as a single double. A name with more than one dot
                    // throws, which is logged as GET_VERSION_FAIL and shows no dialog.
                    lVersion = this@MainActivity.packageManager.getPackageInfo(this@MainActivity.packageName, 0).versionName.toDouble()
                } catch (e: Exception) {
                    Analytics.logEvent("GET_VERSION_FAIL")
                    return
                }
                if (lVersion < onlineVersion) {
                    // No dialog is shown on an activity that is already finishing, since its
                    // window is being torn down.
                    if (!this@MainActivity.isFinishing) {
                        // It is kept in a field so onPause can dismiss it. It is not cancelable,
                        // so back or an outside tap does not close it.
                        mVersionDialog = PredefinedDialogs.getWarningDialog(this@MainActivity)
                            .setTitle(getString(R.string.update_now))
                            .setDescription(getString(R.string.update_content))
                            .setPositiveText(getString(R.string.update))
                            .setCancelable(false)
                            .onPositive { _, _ ->
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brinetia.brinetia"))
                                startActivity(i)
                            }.show()
                    }
                }
            }

            override fun onFailure(errDomain: String?, errMessage: String?, errCode: Int) {
                Analytics.logEvent("CHECK_VERSION_FAIL")
            }
        })
    }

    // Method to prompt user for any updates to Google Play Services
    private fun checkGooglePlay() {
        // Device properties are sent on every load, whatever the Play services result.
        Analytics.sendDeviceProperties(this)

        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)

        // Every non-success result is logged with its code and error string. The dialog only
        // appears for errors the user can resolve.
        if (result != ConnectionResult.SUCCESS) {
            val error = googleAPI.getErrorString(result)
            val bundle = Bundle()
            bundle.putString("ERROR", error)
            bundle.putInt("CODE", result)

            Analytics.logEvent("GOOGLE_API_ERROR", bundle)

            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.showErrorDialogFragment(this, result, REQUEST_GOOGLE_PLAY_SERVICES)
            }
        }
    }

    /**
     * Every time [MainActivity] is loaded, fetch an updated [User] object from the Brinetia backend.
     * If the user has leveled up or finished a Daily Play, show the appropriate overlay dialog
     * ([LevelUp] and/or [DailyPlayCompleteActivity], respectively).
     */
    private fun fetchUser() {
        mHelper?.updateUser(this) { user ->
            Analytics.setUserProperties(this, user)

            // The stored user is read before saveLocalUser below replaces it. The level-up, daily
            // play and feedback checks all depend on these pre-fetch values.
            val oldUser = UserManager.localUser()

            // Compile any level-up bundles that should be shown to the user
            if (oldUser != null) {
                // The server copy takes the level-seen value stored on this device. The level-up
                // check then compares against what this device has already shown.
                user.playerLevelSeen = oldUser.playerLevelSeen
                if (user.username != oldUser.username) {
                    user.playerLevelSeen = user.playerLevelSeen
                }

                val levelUpList = LevelUpList()

                // If the user just finished a new game, prompt them with the amount of XP that they earned
                if (oldUser.game != null && oldUser.game != "") {
                    val gameLevelUpBundle = LevelUpBundle(
                        oldUser.economyVersion, oldUser.gameLevel, oldUser.gameUnits, oldUser.playerXPGained, oldUser.game)
                    levelUpList.addBundle(gameLevelUpBundle)

                    // Prompt the user for an InviteSpecial on a specific level
                    promptInviteSpecial(oldUser.gameLevel)
                }

                // If the user has leveled up, add another bundle showing the new level
                if (user.playerLevelSeen < user.playerLevel && user.playerLevel > 1) {
                    val playerLevelUpBundle = LevelUpBundle(user.economyVersion, user.playerLevel, user.unitsForLevel,
                        user.gxpBonusRate)
                    levelUpList.addBundle(playerLevelUpBundle)
                    user.playerLevelSeen = user.playerLevel

                    // Add bundle for any new avatar unlocked at this level
                    for (avatar in AvatarManager.avatars) {
                        if (avatar.unlockAt == user.playerLevel) {
                            levelUpList.addBundle(LevelUpBundle(avatar.name, avatar.desc, avatar.url))
                        }
                    }
                }

                // The game is cleared and the level marked as seen, then saved, so the next fetch
                // does not show the same bundles again. Saving happens before the destroyed check,
                // so this state persists even if no UI is shown.
                oldUser.game = ""
                user.game = ""
                user.playerLevelSeen = user.playerLevel
                oldUser.playerLevelSeen = oldUser.playerLevel
                UserManager.saveLocalUser(user)

                ScreenUtils.updateUnitsView(this, user)

                // If the activity was destroyed while the request was running, the saved user
                // stays stored but no dialogs or activities are started.
                if (isDestroyed) {
                    return@updateUser
                }

                NotificationDialogManager.showNotificationDialogIfAppropriate(this)

                // If there were any level-ups, show the LevelUp activity
                if (!levelUpList.isEmpty()) {
                    val levelUpIntent = Intent(this, LevelUp::class.java)
                    levelUpIntent.putExtra("levelUps", levelUpList)
                    startActivity(levelUpIntent)
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                } else {
                    // If there were no level-ups, check for a LevelUpInviteDialog prompt
                    if (FeatureManager.checkEnabled("levelup_invite_dialog")) {
                        // The invite dialog is only considered when no level-up screen is shown,
                        // and the level threshold comes from the feature parameter.
                        if (oldUser.playerLevel >= FeatureManager.getIntParam("levelup_invite_dialog", "level")) {
                            LevelUpInviteDialog(this, oldUser.playerLevel)
                        }
                    }
                }

                // If we've just finished a new Daily Play, start the DailyPlayComplete activity
                if (oldUser.dailyPlayBadge != null) {
                    val dailyPlayBadge = oldUser.dailyPlayBadge
                    oldUser.dailyPlayBadge = null
                    val dailyPlayIntent = Intent(this, DailyPlayCompleteActivity::class.java).putExtra("dailyPlayBadge", dailyPlayBadge)
                    startActivity(dailyPlayIntent)
                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                }

                // If the user is banned from the profile or chat, show an overlay notifying them of it
                if (BannedDialog.shouldShow(this, true, true)) {
                    BannedDialog.showProfileBan(this)
                }
                if (BannedDialog.shouldShow(this, false, true)) {
                    BannedDialog.showChatBan(this)
                }

                // If there is anything new that should be shown to the user, show the WhatsNewActivity
                if (WhatsNewActivity.shouldShow()) {
                    val newIntent = Intent(this, WhatsNewActivity::class.java)
                    startActivity(newIntent)
                }

                // Prompt the user for a new profile name, if necessary
                if (UsernameRequestDialog.shouldShow()) {
                    UsernameRequestDialog(this).show()
                }

                // Ask the user for feedback, if necessary
                if (FeedbackStarDialog.shouldShow(this, oldUser)) {
                    FeedbackStarDialog(this, oldUser.feedbackTrigger).show()
                }

                // Show any first-time-user tips, if necessary
                NewUserTipManager.handleTips(this, oldUser)
                CampaignPromptManager.showBoostPromptIfReady(this)

                mHelper?.updateBonus()
            }
        }
    }

    /**
     * Check for extras from external sources (push notifications, invoking Brinetia
     * by a link on the game store, etc.), and go to the appropriate activity based on what is found here.
     *
     * @return True if the user was sent to another screen and the rest of [onResume] should be skipped, false otherwise.
     */
    private fun goToOtherActivity(): Boolean {
        // See if the user entered the app from a conversation notification
        val message: Conversation? = (intent?.getSerializableExtra("conversation") as? Conversation)

        // See if the user entered the app from a Game Details notification
        val pid: String? = intent?.getStringExtra("pid")

        // See if the user entered the app by a notification that tells us where to go
        val page = intent?.getIntExtra(PAGE_EXTRA, -1) ?: -1
        val extra = intent?.getStringExtra(ACTIVITY_NOTIFICATION_EXTRA) ?: ""

        // See if the user entered the app from a Game Store link
        val game = intent?.getSerializableExtra("com.brinetia.brinetia.GAME_DETAILS") as? Game

        // See if the user entered the app from a profile notification
        val uid: String? = intent?.getStringExtra("uid")

        // See if the user entered the app from an unlock notification
        val unlockNotification = intent?.getStringExtra("from_unlock_notif") ?: ""

        // See if the user entered the app from the More menu shortcut
        val fromMoreMenu = intent?.getStringExtra("open_activity_from_more_menu")

        // See if the user entered the app from a contest notification
        val cid: String? = intent?.getStringExtra("contest_id")
        val contestEnd: Boolean = intent?.getBooleanExtra("contest_finished", false) ?: false
        val participants: Boolean? = intent?.getBooleanExtra("participants_arg", false)

        // See if the user entered the app from a Game Room
        val room: GameRoom? = intent?.getSerializableExtra("room_arg") as? GameRoom

        // See if the user entered the app from a tt_fail notification
        val fromTTFail: Boolean = intent?.getBooleanExtra("from_tt_fail", false) ?: false

        // See if the user entered the app from the Benefits page notification
        val toBenefits: Boolean = intent?.getBooleanExtra("to_benefits_page", false) ?: false

        // See if the user entered the app from the newsletter dialog deep link
        val showNewsletter: Boolean = intent?.getBooleanExtra("newsletter_extra", false) ?: false

        // See if the user entered the app from the signup wall
        val showWall: Boolean = intent?.getBooleanExtra("signup_wall", false) ?: false

        // See if the user clicked a notification for Daily Play drop down
        val showDailyPlayDropDown: Boolean = intent?.getBooleanExtra("daily_play_dropdown", false) ?: false

        // See if the user entered the app through some attached link
        val launchFromLink: Boolean = intent?.getBooleanExtra("launch_game_through_brinetia", false) ?: false
        val launchType: String? = intent?.getStringExtra("launch_type")

        // See if the notification names the game details page to start on
        val startPageExtra: Int? = intent?.extras?.takeIf { it.containsKey("start_page") }?.getInt("start_page")

        // Remove the extra information to prevent re-parsing
        removeExtras()

        // Redirect the user to the appropriate page, if necessary
        if (page >= 0) {
            goToPage(page)
        }

        // The launch-from-link path returns the navigation manager's own result and skips every
        // branch of the when below. Link launches without a pid fall through to the when.
        if (launchFromLink && pid != null) {
            val allPermissionsGranted = PermissionsManager.isUsageAccessAllowed(this) && PermissionsManager.isOverlayAllowed(this)
            val playedGame = PrefUtils.getStringList("all_games_seen").contains(pid)
            val isMyProfile = uid?.equals(UserManager.localUser()?.uid) ?: false
            val beforeTarget = (launchType == "from_shortcut")

            val userBackgroundTime = TimeTracking.isGameInstalled(this, pid)
            val installService = if (TimeTracking.isGameInstalling(pid, this)) GameListManager.getGameByPid(pid) else null

            return NavigationManager.gameLaunchRedirect(this, pid, allPermissionsGranted, playedGame, isMyProfile, beforeTarget, userBackgroundTime, installService)
        } else {
            // Branches are checked in order and only the first match runs. For example, an intent
            // with both a conversation and a pid opens only the chat.
            when {
                // An activity extra ends the checks with false, so onResume continues even when an
                // activity was started here. Values other than ACTIVITY_INVITE_SPECIAL are
                // ignored.
                extra.isNotEmpty() -> {
                    when (extra) {
                        ACTIVITY_INVITE_SPECIAL -> {
                            // If the user entered the application from a local notification, go to the correct page here
                            val inviteSpecialIntent = Intent(this, InviteSpecialActivity::class.java)
                            startActivity(inviteSpecialIntent)
                            overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                        }
                    }
                    return false
                }
                message != null -> {
                    goToPage(CHAT_PAGE)
                    PrivateChatNotificationManager.goToPrivateChat(this, message)
                }
                room != null -> {
                    GameRoomNotificationManager.goToGameRoomChat(this, room)
                }
                pid != null -> {
                    val from = intent?.getIntExtra(FROM, -1)

                    // Determine the page to start on
                    val detailsPage = if(from != 1) GameDetails.DETAILS_PAGE else GameDetails.CHAT_PAGE
                    val startPage = startPageExtra ?: detailsPage

                    // Update the notification views and start the game details activity
                    CommunicationManager.getInstance().incrementGameDetailsView(this, intent?.getStringExtra("oid"), pid, intent?.getStringExtra("nid"), "notification")
                    GameDetails.startActivity(this, pid, intent?.getStringExtra("oid"), intent?.getStringExtra("nid"),
                            startPage, unlockNotification, fromTTFail)
                }
                game != null -> {
                    CommunicationManager.getInstance().incrementGameDetailsView(this, game.offerId, game.packageNumber,
                            game.networkId, "notification")

                    val startPage = startPageExtra ?: 0
                    GameDetails.startActivity(this, game, startPage)
                }
                uid != null -> {
                    Profile.startProfileActivity(this, uid)
                }
                fromMoreMenu != null -> {
                    goToPage(PROFILE_PAGE)
                    val moreActivityIntent = Intent(this, MoreActivity::class.java)
                    moreActivityIntent.putExtra("open_activity_from_more_menu", fromMoreMenu)
                    startActivity(moreActivityIntent)
                }
                cid != null -> {
                    if (contestEnd) {
                        // User clicked contest completed notification
                        val intent = Intent(this, ContestCompleteActivity::class.java).putExtra("contest_id", cid)
                        this.startActivity(intent)
                        this.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                    } else {
                        // User wants to view contest
                        val intent = Intent(this, ContestActivity::class.java).putExtra("contest_id", cid).putExtra("participants_arg", participants)
                        this.startActivity(intent)
                        this.overridePendingTransition(R.anim.fadein, R.anim.nothing)
                    }
                }
                toBenefits -> {
                    // Open the loyalty status benefits page
                    val intent = Intent(this, LoyaltyStatusActivity::class.java).putExtra("loyalty_page_extra", 1)
                    this.startActivity(intent)
                    this.overridePendingTransition(R.anim.fadein, R.anim.nothing)
                }
                // The newsletter, signup wall and drop-down branches show something over this
                // activity and return false, so the rest of onResume still runs. Branches that
                // open another screen fall through to return true.
                showNewsletter -> {
                    JoinNewsletterDialog(this).show()
                    return false
                }
                showWall -> {
                    UserManager.promptSignupWall(this, "GUEST_CONVERT_NOTI")
                    return false
                }
                showDailyPlayDropDown -> {
                    this.forceDropDown(0)
                    return false
                }
                else -> {
                    return false
                }
            }
        }

        return true
    }

    // Method to initialize all the different types of push notifications
    private fun initializeNotifications() {
        // Set all of the alarms that are currently enabled
        if (FeatureManager.checkEnabled("early_attraction_push")) {
            EarlyAttractionNotificationManager.setEarlyAttractionCheckAlarm(this)
        }

        if (FeatureManager.checkEnabled("build_habit_push")) {
            BuildHabitNotificationManager.setBuildHabitCheckAlarm(this)
        }

        if (FeatureManager.checkEnabled("keep_habit_push")) {
            KeepHabitNotificationManager.setKeepHabitCheckAlarm(this)
        }

        if (FeatureManager.checkEnabled("daily_play_push")) {
            DailyPlayNotificationManager.setDailyPlayCheckAlarm(this)
        }

        if (FeatureManager.checkEnabled("contest_push")) {
            ContestNotificationManager.setContestCheckAlarm(this)
        }

        if (FeatureManager.checkEnabled("guest_login")) {
            GuestSignupNotificationManager.setGuestSignupCheckAlarm(this)
        }
    }

    /**
     * If logged in, refresh the current FCM push notification token.
     */
    private fun initializePush() {
        if (UserManager.localUser() != null) {
            // The FCM token is only refreshed for a logged-in user.
            UserManager.refreshFCM(this)
        }
    }

    private fun loadMainActivity() {
        // Call this here just in case onResume is called again before any profile object is received
        FeatureManager.updateFeatures()

        CreateProfileActivity.cleanupPrefs()

        // Clear any alarms that may still be present in the alarm manager
        val alarmReceiver = AlarmReceiver()
        alarmReceiver.cancelAlarm(this, 5)

        // Set the wake receiver up for cleaning up the service
        val wakeReceiver = WakeReceiver()
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        registerReceiver(wakeReceiver, filter)

        // Inflate our main layout
        setContentView(R.layout.activity_main)

        // Set up our view pager for the main tabs of the activity
        val helper = RedesignedMainHelper(this)
        helper.onCreate()
        helper.setUpActionBar(this)
        helper.setUpTabs(this)
        mHelper = helper

        // Check Google API's
        checkGooglePlay()

        UltraRoomManager.fetchItems(this, true, null, null)

        // Refresh conversations from the server
        ChatFeedManager.fetchChatFeed(this, { _, _, _ -> refreshTabs() }, null)

        RewardManager.fetchRewards(this, null)
        // The contest callback does nothing unless the helper is a RedesignedMainHelper.
        ContestManager.fetchContests(this, { _, _ -> (mHelper as? RedesignedMainHelper)?.updateContest(this) }, null)
        if (FeatureManager.checkEnabled("loyalty_status")) {
            LoyaltyStatusManager.getLoyaltyStatus(this,null, null)
        }

        UserManager.backgroundRelogin(this)
    }

    /**
     * Show an SDK invite prompt to users who begin play on certain levels.
     */
    private fun promptInviteSpecial(level: Int) {
        try {
            if (InviteManager.shouldShowFirstPrompt(level)) {
                InviteSpecialBottomSheet().show(this)
                // The prompt count only increases after the sheet has been shown.
                InviteManager.incrementPrompts()
            }
        } catch (e: Exception) {
            Log.e("Invite", "Failed to show invite special prompt.", e)
        }
    }

    /**
     * This list must contain every key that goToOtherActivity treats as a redirect trigger. A key
     * left out would trigger the same redirect again on the next resume.
     */
    private fun removeExtras() {
        for (extra in listOf(
                "conversation",
                "pid",
                PAGE_EXTRA,
                ACTIVITY_NOTIFICATION_EXTRA,
                "start_page", "com.brinetia.brinetia.GAME_DETAILS",
                "uid", "from_unlock_notif",
                "open_activity_from_more_menu",
                "contest_id",
                "participants_arg",
                "contest_finished",
                "room_arg",
                "from_tt_fail",
                "to_benefits_page",
                "newsletter_extra",
                "signup_wall",
                "launch_game_through_brinetia",
                "launch_type",
                "daily_play_dropdown"
            )) {
            intent?.removeExtra(extra)
        }
    }

    fun addFollower() {
        (mHelper as? RedesignedMainHelper)?.addFollower()
    }

    // Leaving the search page with a dirty search resets the search instead of switching tabs
    fun canSwitchTab(currentPage: Int): Boolean {
        // On the search page, a dirty search is reset and the tab stays put (false). A clean
        // search allows the switch. Without a search view, the switch is refused.
        if (currentPage == GAMES_SEARCH_PAGE) {
            (mHelper as? RedesignedMainHelper)?.getSearchGamesView()?.let {
                val viewModel = it.searchGamesViewModel
                if (viewModel.dirty) {
                    it.reset()
                    return false
                }
                return true
            }
            return false
        }

        return true
    }

    fun forceDropDown(buttonType: Int) {
        (mHelper as? RedesignedMainHelper)?.forceDropDown(buttonType)
    }

    val viewPager: MainViewPager?
        get() = mHelper?.getViewPager()

    fun goToPage(page: Int) {
        mHelper?.goToPage(page)
    }

    fun goToPageAtTop(page: Int) {
        (mHelper as? RedesignedMainHelper)?.goToPageAtTop(page)
    }

    fun isPage(page: Int): Boolean {
        // A null helper yields false rather than null.
        return mHelper?.isPage(page) == true
    }

    override fun onBackPressed() {
        // If the user is in the middle of a tutorial, do not allow the back button
        if (TutorialOverlay.onBackPressed(this)) {
            return
        }

        (mHelper as? RedesignedMainHelper)?.goBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        shouldCreate = false
        loadMainActivity()
    }

    override fun onDestroy() {
        super.onDestroy()
        mHelper?.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the old one, so the following onResume reads the extras of this
        // launch.
        this.intent = intent
        NotificationsManager.presentCardFromNotification(this)
    }

    override fun onPause() {
        super.onPause()
        mHelper?.onPause()

        // Dialogs tied to this window are dismissed on pause. The version and usage references are
        // cleared, and the next resume shows them again if still needed.
        mPowerSaverDialog?.dismiss()
        mVersionDialog?.dismiss()
        mVersionDialog = null
        mUsageDialog?.dismiss()
        mUsageDialog = null

        // The games callback is cleared here and reinstalled in onResume. The chat and game room
        // listeners are also cleared, so none fire while the activity is paused.
        setUpdateGamesCallback(null)

        ChatFeedManager.setConversationChangedListener(null)
        ChatFeedManager.setChatRequestAddedListener(null)
        UltraRoomManager.setGameRoomListener(null)
        UltraRoomManager.setGameRoomAddListener(null)
    }

    /**
     * shouldCreate lives in the companion object, so it is shared by every MainActivity instance.
     * onCreate clears it before loading, so the resume right after a create does not build the
     * layout and helper a second time.
     */
    override fun onResume() {
        if (shouldCreate) {
            shouldCreate = false
            loadMainActivity()
        }

        setGameSensitive(true)
        setUpdateGamesCallback { updateGames() }

        // The game-sensitive flag and the games callback are set before super.onResume runs.
        super.onResume()

        FirebaseTopicManager.resubscribeAll()

        refreshTabs()
        refreshTabCounts()

        // Start the service for keeping track of the user's time
        TimeHelper.startTimeService(this, false)

        UltraRoomManager.currentGameChatRoomManager?.finishCreator = false
        UltraRoomManager.currentGameChatRoomManager?.finishChat = false

        NotificationSender.getNotificationAnalytics(this)

        // Stop any services that may be running to check for the user finishing the pre-play game
        if (TimeHelper.isMyServiceRunning(NotificationService::class.java, this)) {
            val intent = Intent(this, NotificationService::class.java)
            stopService(intent)
        }

        // If we don't have proper overlay permissions, go back to launcher forced page
        if (!PermissionsManager.isOverlayAllowed(this) && OverlayActivity.shouldRequestPermission()) {
            AppManager.goToAppropriateScreen(this)
            finish()
            return
        }

        // Make sure that we're supposed to be in this activity
        val user = UserManager.localUser()
        if (user == null || !user.isProfileComplete()) {
            AppManager.goToAppropriateScreen(this)
            finish()
            return
        }

        MarsRoverManager.checkForRoot(this)

        // If we're still in the middle of the tutorial, show it instead of redirecting elsewhere
        val tutorialState = TutorialOverlay.loadTutorialState()
        // Tutorial state 0 opens the games page, and shows the overlay only if at least one game
        // is loaded. State 3 opens the shop page. States 1, 2, 4 and 5 stay here without
        // redirecting. Only a state above 5 dismisses the overlay and processes deep-link extras.
        if (tutorialState <= 5) {
            if (tutorialState == 3) {
                goToPage(SHOP_PAGE)
                TutorialOverlay.show(this)
            }
            if (tutorialState == 0) {
                goToPage(GAMES_PAGE)
                if (GameManager.getInstance().numberOfGames > 0) {
                    TutorialOverlay.show(this)
                }
            }
        } else {
            TutorialOverlay.dismiss()
            // A true result means another screen was opened from the intent extras. The rest of
            // this resume is then skipped: no update check, user fetch, ledger fetch, attribution
            // or notification setup.
            if (goToOtherActivity()) {
                return
            }
        }

        checkForUpdates()
        initializePush()
        mHelper?.onResume()
        fetchUser()

        // Update units
        UnitLedgerManager.fetchLedger(this, 0L, null, null)

        // Send InviteInfo to the server
        InviteHelper.getMistLink(this)

        UserAttribution.sendAttribution(this, user)

        // If we're recreating, remember the current page so it can be restored afterwards
        if (mRecreating) {
            // The current page is only readable from a RedesignedMainHelper. Any other helper type
            // stores -1, so nothing is restored.
            recreatePage = (mHelper as? RedesignedMainHelper)?.getPage() ?: -1
            mRecreating = false
        } else if (recreatePage != -1) {
            goToPage(recreatePage)
            recreatePage = -1
        }

        // Show root detected dialog, if necessary
        if (RootDetectedDialogManager.rootDetectedRecently(this)) {
            RootDetectedDialog(this).show()
        }

        // Show Welcome bonus, if necessary
        if (WelcomeBonusActivity.shouldShow()) {
            // The welcome bonus screen starts one second after this resume.
            Handler().postDelayed({
                startActivity(Intent(this, WelcomeBonusActivity::class.java))
            }, ONE_SECOND_DELAY)
        }

        // If the user has a power-saver app enabled, show them a dialog to remove their power-saver
        if (PowerSaverDialog.shouldShowPowerSaver(this)) {
            mPowerSaverDialog = PowerSaverDialog(this)
            mPowerSaverDialog?.show()
        }

        // Log the event from the loyalty-status notification
        val loyaltyTap = intent?.getStringExtra(FROM_LOYALTY_NOTIF) ?: ""
        // An empty or absent extra logs nothing.
        if (loyaltyTap.isNotEmpty()) {
            LoyaltyNotificationManager.logNotification(loyaltyTap)
        }

        // Show any pending dialogs
        DialogManager.showDialogs(this)

        // An empty pid means no auto clicker was found. Strikes of 1 or less get the first-strike
        // message, and 2 or more get the second-strike one.
        AutoClickerManager(this, user).checkAutoClickers { pid, strikes ->
            if (pid.isEmpty()) {
                return@checkAutoClickers
            }

            if (FeatureManager.getFeature("auto_clicker_dialog_v2").enabled) {
                AutoClickerDialog(this).show()
            } else {
                // Show the auto clicker strike dialog
                val responseBody = if(strikes <= 1) ErrorResponses.CLICKER_STRIKE_ONE_ERROR else ErrorResponses.CLICKER_STRIKE_TWO_ERROR

                BrinetiaErrorDialog.createBrinetiaErrorDialog(this, responseBody, false)?.setCancelable(false)?.show()
            }
        }

        initializeNotifications()

        // Check to see if there are any newly installed applications on this user's phone
        TimeHelper.updateInstalledAppStatus(this)

        // Enable data collection
        DataCollectionManager.startSensorMomentSampling()

        // Update the current Firebase ID in the backend
        CommunicationManager.getInstance().updateProfileFirebaseId(this)
    }

    override fun onUpdateGems(gems: Int) {
        // The flag is true for gems and false for units, and both the fragment and the redesigned
        // view are refreshed.
        viewPager?.rewardsFragment?.refresh(gems, true)
        (mHelper as? RedesignedMainHelper)?.getRewardsView()?.refresh(gems, true)
    }

    override fun onUpdateUnits(credits: Int) {
        viewPager?.rewardsFragment?.refresh(credits, false)
        (mHelper as? RedesignedMainHelper)?.getRewardsView()?.refresh(credits, false)
    }

    override fun recreate() {
        // The flag marks this instance so its page can be saved for the recreated one.
        mRecreating = true
        super.recreate()
    }

    fun refreshTabCounts() {
        (mHelper as? RedesignedMainHelper)?.refreshTabCounts(this)
    }

    fun refreshTabs() {
        mHelper?.refreshTabs(this)
    }

    fun setUpTabs() {
        mHelper?.setUpTabs(this)
    }

    fun showPermissionsSheet(game: Game) {
        // A new WebView is created for every sheet.
        PermissionsBottomSheet(game, "", WebView(this)).show(this)
    }

    fun showUsageDialog() {
        // The permissions_v2 parameter picks the combined dialog. The result is kept so onPause
        // can dismiss it.
        mUsageDialog = if (FeatureManager.getBooleanFromIntParam("permissions_v2", "combined_permissions")) {
            PermissionsDialog(this, null)
        } else {
            UsageDialog(this, null)
        }

        mUsageDialog?.show()
    }

    fun updateGames() {
        mHelper?.updateGames()
    }

    fun updateTopBarButtons() {
        (mHelper as? RedesignedMainHelper)?.updateTopBarButtons(this)
    }

    companion object {
        /**
         * This request code tags the result of the Play services error dialog when it returns to
         * the activity.
         */
        private const val REQUEST_GOOGLE_PLAY_SERVICES = 1363

        private const val ONE_SECOND_DELAY: Long = 1000

        // Intent extras
        const val FROM = "from"
        const val FROM_LOYALTY_NOTIF = "from_loyalty_notif"

        // Constants for different ViewPager positions, corresponding to tab views
        const val PAGE_OPTION_COUNT = 8
        const val NONE_PAGE = -1
        const val GAMES_PAGE = 0
        const val LEADERBOARD_PAGE = 1
        const val SHOP_PAGE = 2
        const val INVITE_PAGE = 3
        const val MORE_PAGE = 4
        const val CHAT_PAGE = 5
        const val PROFILE_PAGE = 6
        const val BONUS_UNITS_PAGE = 7
        const val GAMES_SEARCH_PAGE = 9

        // Key in intent for the page to open
        const val PAGE_EXTRA = "page_extra"

        // Key in intent for storing user's original intended activity
        const val ACTIVITY_NOTIFICATION_EXTRA = "activityNotificationExtra"

        // Intent values to start a new activity
        const val ACTIVITY_INVITE_SPECIAL = "InviteSpecialActivity"

        // Whether the main activity should be loaded again on the next resume
        var shouldCreate = true
        /**
         * -1 means no page is waiting to be restored after a recreate.
         */
        private var recreatePage = -1

        @AttrRes
        fun getChatButton(dim: Boolean = false): Int {
            // The unread dot is only used in the dim variant. The non-dim icon ignores unread
            // conversations.
            return if (ChatFeedManager.hasUnreadConversation() && dim) {
                R.attr.icon_chat_dot_dim
            } else if (dim) {
                R.attr.icon_chat_dim
            } else {
                R.attr.icon_chat
            }
        }

        @AttrRes
        fun getChatButtonThin(): Int {
            return if (ChatFeedManager.hasUnreadConversation()) {
                R.attr.icon_chat_dot_thin
            } else {
                R.attr.icon_chat_thin
            }
        }

        // Maps a page constant to its tab position
        fun getPage(page: Int): Int {
            // With bottom tabs, CHAT_PAGE maps to 3 and search to 1. Otherwise, CHAT_PAGE maps to
            // 1 and BONUS_UNITS_PAGE to 3. LEADERBOARD, INVITE and MORE always map to NONE_PAGE.
            val bottomTabs = SearchGamesManager.usingTab()

            return if (bottomTabs) {
                when (page) {
                    GAMES_PAGE -> 0
                    SHOP_PAGE -> 2
                    CHAT_PAGE -> 3
                    PROFILE_PAGE -> 4
                    GAMES_SEARCH_PAGE -> 1
                    else -> NONE_PAGE
                }
            } else {
                when (page) {
                    GAMES_PAGE -> 0
                    SHOP_PAGE -> 2
                    CHAT_PAGE -> 1
                    PROFILE_PAGE -> 4
                    BONUS_UNITS_PAGE -> 3
                    else -> NONE_PAGE
                }
            }
        }
    }
}
