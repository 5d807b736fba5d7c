/*
 * Shows one game's details screen, which can be opened from a Game object, from a package id, or
 * for a game launch. onCreate fills a quick first layout, then inflates the same layout again off
 * the main thread; onInflateFinished keeps that view in mView and either binds it at once or first
 * loads the game from the server. CreateTask binds the inflated view and swaps it in as the
 * content view. mGame, mPid and mStartPage are shared across these steps, and the dialogs stored
 * in fields are dismissed and dropped in onPause.
 */
package com.brinetia.brinetia.gamedetails

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.widget.TextViewCompat
import com.google.android.material.tabs.TabLayout
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.CampaignPromptManager
import com.brinetia.brinetia.chat.OnlineStatusSender
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.dialogs.SweetLoader
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.GameSensitiveActivity
import com.brinetia.brinetia.game.search.models.SearchGame
import com.brinetia.brinetia.gamedetails.dialogs.PermissionsDialog
import com.brinetia.brinetia.gamedetails.dialogs.UsageDialog
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.gamedetails.gameviews.GameDetailsViewPager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.shortcuts.ShortcutViewModel
import com.brinetia.brinetia.signup.permissions.PermissionsBottomSheet
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.NoDefaultSpinner
import java.util.ArrayList

class GameDetails: GameSensitiveActivity(), AsyncLayoutInflater.OnInflateFinishedListener {
    companion object {
        /**
         * Tab indexes of the pager; refreshTabs uses CHAT_PAGE to find the chat tab.
         */
        var CHAT_PAGE = 1
        var LEADERBOARD_PAGE = 2
        var DETAILS_PAGE = 0

        const val PID_ARG                               = "pid"
        const val OID_ARG                               = "oid"
        const val NID_ARG                               = "nid"

        const val START_PAGE_ARG                        = "start_page"
        const val FROM_NOTIF                            = "from_unlock_notif"
        const val FROM_TIME_TRACK_FAIL                  = "from_tt_fail"

        const val NOTIFICATION                          = "notification"
        const val PID_MISSING                           = "pid_missing"
        const val LOGGING_FAIL                          = "logging_fail"

        const val SINGLE_GAME                          = "singleGame"
        const val MIXLIST                              = "mixlist"
        const val SEARCH                               = "search"
        const val PINNED                                      = "pinned"
        const val IS_FROM_LOYALTY_UNLOCK                = "loyalty"
        const val IS_FROM_LOYALTY_EARNED                = "loyalty_earned"
        const val IS_FROM_BADGE_NOTIF                   = "badge"

        const val SHOW_NOT_INSTALLED_DIALOG                                 = "show_not_installed_dialog"
        const val SHOW_PERMISSIONS                                          = "show_permissions"

        const val SHOW_PERMISSIONS_SHEET                                    = "show_permissions_sheet"

        private const val MIN_TITLE_SIZE               = 18
        private const val MAX_TITLE_SIZE               = 23

        /**
         * Opens the screen from a Game already in hand, passed as a serializable extra. A page of
         * 0 or less and an empty listId add no extra, so onCreate falls back to its defaults.
         */
        fun startActivity(context: Context, game: Game?, page: Int = 0, listId: String = "", flags: Int = 0, permissionsSheet: Boolean = false) {
            val intent = Intent(context, GameDetails::class.java)
                    .putExtra("com.brinetia.brinetia.GAME_DETAILS", game)
            if(page > 0) intent.putExtra(START_PAGE_ARG, page)
            if(listId.isNotEmpty()) intent.putExtra("GAME_LIST_ARG", listId)
            // A positive flags value replaces the intent's flags outright rather than adding to
            // them.
            if(flags > 0) {
                intent.flags = flags
            }
            if(permissionsSheet) intent.putExtra(SHOW_PERMISSIONS_SHEET, true)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(R.anim.fadein, R.anim.nothing)
        }

        /**
         * Opens the screen from a package id alone, so onCreate must look the game up or fetch it.
         * Unlike the Game overload, a negative page is still put in the intent, but
         * createGameDetails only acts on positive start pages.
         */
        fun startActivity(context: Context, pid: String, oid: String? = "", nid: String? = "", page: Int=0, unlockNotif: String="", fromTimeTrackNotif: Boolean=false) {
            val intent = Intent(context, GameDetails::class.java)
                    .putExtra(PID_ARG, pid)
                    .putExtra(OID_ARG, oid)
                    .putExtra(NID_ARG, nid)
            if(page != 0) intent.putExtra(START_PAGE_ARG, page)
            if(unlockNotif.isNotEmpty()) intent.putExtra(FROM_NOTIF, unlockNotif)
            if(fromTimeTrackNotif) intent.putExtra(FROM_TIME_TRACK_FAIL, true)
            context.startActivity(intent)
        }

        /**
         * Opens the screen for a game launch, with the install-missing and permission-missing
         * results stored as boolean extras.
         */
        fun startActivityForGameLaunch(context: Context, pid: String, installMissing: Boolean, permissionMissing: Boolean) {
            val intent = Intent(context, GameDetails::class.java)
                .putExtra(PID_ARG, pid)
                .putExtra("launch_game_through_brinetia", true)
                .putExtra(SHOW_NOT_INSTALLED_DIALOG, installMissing)
                .putExtra(SHOW_PERMISSIONS, permissionMissing)
            context.startActivity(intent)
        }

        /**
         * Binding runs in onPostExecute, on the main thread, against the detached view inflated by
         * AsyncLayoutInflater. The view is then attached with setContentView. If mView is not set
         * yet, the result is null and nothing replaces the current layout.
         */
        private class CreateTask : AsyncTask<GameDetails, Unit, GameDetails>() {
            /**
             * Runs no real work off the main thread; it only passes the activity on when mView
             * exists, so onPostExecute gets null otherwise.
             */
            override fun doInBackground(vararg params: GameDetails?): GameDetails? {
                return params.getOrNull(0)?.let { details ->
                    val view = details.mView

                    if(view != null) {
                        return details
                    }else{
                        return null
                    }
                }
            }

            override fun onPostExecute(result: GameDetails?) {
                super.onPostExecute(result)
                if(result != null) {
                    result.mView?.let { view ->
                        result.bindXButtonEvent(view)
                        result.bindMenuButton(view)
                        result.createGameDetails(view)
                        result.setContentView(view)
                    }
                }
            }
        }

        /**
         * The remote flag picks the combined PermissionsDialog when set and the UsageDialog
         * otherwise.
         */
        fun getDialog(context: Context, mGame: Game?): GenericDialog {
            return if (FeatureManager.getBooleanFromIntParam("permissions_v2", "combined_permissions")) {
                PermissionsDialog(context, mGame)
            }else {
                UsageDialog(context, mGame)
            }
        }
    }

    /**
     * View inflated by AsyncLayoutInflater; stays null until onInflateFinished sets it.
     */
    private var mView: View?                                            = null
    private var mInstallDialog: GenericDialog?                          = null
    private var mUsageDialog: GenericDialog?                            = null
    private var fromTimeTrackFail: Boolean                              = false
    private var fromNotif: String?                                      = ""
    private var mPid: String                                            = ""
    /**
     * Pager page to open once the pager is built; read from the intent in onCreate and cleared
     * after use.
     */
    private var mStartPage: Int                                         = 0

    private var mGame: Game?                                            = null
    private var mViewPager: GameDetailsViewPager?                       = null
    private var mTabLayout: TabLayout?                                  = null
    private var mProgressDialog: SweetLoader?                           = null
    private val onlineStatusPing = OnlineStatusSender(this)

    /**
     * Returns an empty string when no game is loaded yet.
     */
    fun getGameID(): String {
        return mGame?.packageNumber ?: ""
    }

    fun getPage(): Int {
        // Returns -1 until createGameDetails has found the pager.
        return mViewPager?.currentItem ?: -1
    }

    fun getViewPager(): GameDetailsViewPager? {
        return mViewPager
    }

    override fun onBackPressed() {
        // An open tutorial overlay takes the back press first, so the screen only closes once no
        // overlay is handling it.
        if(TutorialOverlay.onBackPressed(this)) return
        super.onBackPressed()
        this.overridePendingTransition(R.anim.nothing, R.anim.fadeout)
    }

    /**
     * Called twice: from onCreate on the first layout and from CreateTask on the inflated view, so
     * both views get the same menu state.
     */
    private fun bindMenuButton(view: View) {
        val spinner = view.findViewById<NoDefaultSpinner>(R.id.spinner)
        val dots = view.findViewById<ImageView>(R.id.dots)
        dots.setImageDrawable(createDrawable(this, R.attr.icon_more_vertical))
        mGame?.let { game ->
            val feature by lazy { FeatureManager.getFeature("pinned_shortcut") }
            val shortcutViewModel by lazy {
                ShortcutViewModel(
                    GameShortcutManager.getShortcutManager(this),
                    feature,
                    game
                )
            }

            if(game.isInstall && shortcutViewModel.allowedForGame) {
                bindSpinner(spinner, game, feature)
                dots.setOnClickListener { spinner.performClick() }
                // Returning here keeps the menu visible; every other path, including a null mGame,
                // falls through and hides both views.
                return
            }
        }

        spinner.visibility = View.GONE
        dots.visibility = View.GONE
    }

    /**
     * Offers a single menu entry whose action is at the same index as its label, logs the choice,
     * then creates a pinned shortcut for the game.
     */
    private fun bindSpinner(spinner: NoDefaultSpinner, game: Game, feature: FeatureManager.Features.Feature) {
        spinner.bindActions(
            listOf(getString(R.string.shortcut_create_menu_prompt)),
            listOf { _: AdapterView<*>, _: View, _: Int, _: Long ->
                Analytics.logEvent("SHORTCUT_CREATE_FROM_MENU", Bundle().apply {
                    putString("PID", game.packageNumber)
                })
                GameShortcutManager(this,feature).createShortcut(game)
            }
        )
    }

    private fun bindXButtonEvent(view: View) {
        val back = view.findViewById<ImageView>(R.id.back_button)
        // When the layout has no back_button, nothing is bound and no error is raised.
        if(back != null) {
            back.setOnClickListener {
                onBackPressed()
            }
            back.setImageDrawable(createDrawable(this, R.attr.icon_back_arrow))
        }
    }

    private fun createGameDetails(view: View) {
        // Nothing is bound without a game, so the pager and tabs stay empty.
        if(mGame == null)   return
        val title = view.findViewById<TextView>(R.id.title)
        val choppedTitle = mGame?.choppedTitle ?: ""
        title.text = choppedTitle
        // The title shrinks from 23 down to 18 dip in 1 dip steps to fit its bounds.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, MIN_TITLE_SIZE, MAX_TITLE_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP)

        mViewPager = view.findViewById(R.id.viewpager)
        val gameListID = intent?.getStringExtra("GAME_LIST_ARG") ?: ""
        val showPermissionsSheet = intent?.getBooleanExtra(SHOW_PERMISSIONS_SHEET, false) ?: false
        // The pager builds its adapter from the game, the list id and the notification origin; if
        // setupViewPager returns null, the pager keeps no adapter.
        val pagerAdapter = mViewPager?.setupViewPager(supportFragmentManager, mGame, gameListID, fromNotif, fromTimeTrackFail, this, showPermissionsSheet)
        pagerAdapter?.let {
            mViewPager?.adapter = it
        }

        mTabLayout = view.findViewById(R.id.tabs)
        mTabLayout?.let {
            // Tabs are linked only after the adapter is set, so they take their pages from it.
            it.setupWithViewPager(mViewPager)
        }

        // The start page is applied once and then cleared to 0. For example, a start page of 2
        // opens the leaderboard tab on the first bind, and any later bind stays on the current
        // page.
        if(mStartPage > 0) {
            mViewPager?.currentItem = mStartPage
            mStartPage = 0
        }
    }

    /**
     * Fetches only this game by mPid. The loader is dismissed on both failure and success, and a
     * failure shows the server's error in a dialog.
     */
    private fun fetchGame() {
        mProgressDialog?.show()
        CommunicationManager.getInstance().getSingleGame(this, mPid, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                mProgressDialog?.dismiss()
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@GameDetails, errorDomain, errorMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                mGame = Game(response.data)
                if(mGame == null) {
                    mPid = ""
                    // Redirects only while the activity is still active, so a late response does
                    // not navigate away from a closed screen.
                    if(active) {
                        AppManager.goToAppropriateScreen(this@GameDetails)
                    }
                }else {
                    CreateTask().execute(this@GameDetails)
                }
                mProgressDialog?.dismiss()
            }
        })
    }

    /**
     * Reloads the whole game list and then looks mPid up in it. The loader is dismissed both here
     * and in onFinal, so it closes whichever callback runs.
     */
    private fun fetchGames() {
        mProgressDialog?.show()
        GameManager.getInstance().fetchGames(object: BrinetiaCallback(this) {
            override fun onSuccess(result: ArrayList<Any>) {
                super.onSuccess(result)
                mGame = GameManager.getInstance().getGame(mPid)
                mProgressDialog?.dismiss()

                if(mGame == null)  {
                    // When a lookup fails, placeholders stand in for missing ids so the analytics
                    // event always carries all three keys. For example, an empty mPid and no oid
                    // extra are logged as NO_PID and NO_OID.
                    val pid = if(mPid.isEmpty()) "NO_PID" else mPid
                    val oid = intent.getStringExtra(OID_ARG) ?: "NO_OID"
                    val nid = intent.getStringExtra(NID_ARG) ?: "NO_NID"

                    val bundle = Bundle().apply {
                        putString("PID", pid)
                        putString("OID", oid)
                        putString("NID", nid)
                    }
                    Analytics.logEvent("GAME_NOTIFICATION_FAIL", bundle, this@GameDetails)

                    // Clearing mPid means that, with mGame still null, the next onResume finishes
                    // the activity.
                    mPid = ""
                    if(active) {
                        AppManager.goToAppropriateScreen(this@GameDetails)
                    }
                }else {
                    CreateTask().execute(this@GameDetails)
                }
            }

            override fun onFinal() {
                super.onFinal()
                mProgressDialog?.dismiss()
            }
        })
    }

    /**
     * Subscribes to the game's push topic only when the chat fragment reports that it can
     * subscribe; without a pager or game, nothing happens.
     */
    private fun subscribe() {
        val gameChatFragment = mViewPager?.gameChatFragment
        if(gameChatFragment?.canSubscribe() == true) {
            mGame?.let {
                val gameID = it.packageNumber
                FirebaseTopicManager.subscribe(gameID, 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_details)

        // The game is resolved first from the serialized extra, then from GameManager's list by
        // pid; with neither and no pid, the user is redirected and setup stops.
        mGame = intent?.getSerializableExtra("com.brinetia.brinetia.GAME_DETAILS") as? Game
        fromNotif = intent?.getStringExtra(FROM_NOTIF)
        fromTimeTrackFail = intent?.getBooleanExtra(FROM_TIME_TRACK_FAIL, false) ?: false
        mPid = intent?.getStringExtra(PID_ARG) ?: ""

        if(mGame == null) {
            mGame = GameManager.getInstance().getGame(mPid)
        }

        if(mGame == null && mPid == "") {
            AppManager.goToAppropriateScreen(this)
            return
        }

        // The chat room manager is keyed by the package number, or by the pid while the game is
        // still unknown.
        val gameKey = mGame?.packageNumber ?: mPid
        UltraRoomManager.setCurrentGameChatRoomManager(GameRoomManager(gameKey))
        UltraRoomManager.getCurrentGameChatRoomManager()?.createChatRoom(mGame)

        // This first layout only gets the menu and title; the pager is bound later on the
        // asynchronously inflated view.
        val mGameDetails = findViewById<View>(R.id.game_details)
        bindMenuButton(mGameDetails)
        val title = findViewById<TextView>(R.id.title)
        val choppedTitle = mGame?.choppedTitle ?: ""
        title.text = choppedTitle
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, MIN_TITLE_SIZE, MAX_TITLE_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP)


        if(TutorialOverlay.loadTutorialState() == 5) {
            TutorialOverlay.incrementState()
        }

        if(mGame == null) mGame = GameManager.getInstance().getGame(mPid)
        mProgressDialog = SweetLoader(this)

        // While the tutorial is due, the requested start page is ignored and the pager stays on
        // its default page.
        mStartPage = if(!TutorialOverlay.shouldShowTutorial(this)) {
            intent.getIntExtra(START_PAGE_ARG, 0)
        }else{
            0
        }
        // Inflates with no parent; the listener is this activity, whose onInflateFinished
        // continues the setup.
        AsyncLayoutInflater(this).inflate(R.layout.activity_game_details, null, this)

        mGame?.let { CampaignPromptManager.setGameInstalled(it) }
    }

    /**
     * Called when a dialog closes, so the details fragment can resume what dialogPause stopped.
     */
    fun onDismissDialog() {
        mViewPager?.gameDetailsFragment?.dialogStart()
    }

    /**
     * Picks how the game arrives: with SINGLE_GAME set it fetches just this game, otherwise it
     * reloads the whole list; a game already known is bound at once.
     */
    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        mView = view
        val isSingleGame = intent.getBooleanExtra(SINGLE_GAME, false)
        if(mGame == null) {
            if(isSingleGame)
                fetchGame()
            else
                fetchGames()
        }else{
            CreateTask().execute(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removing the refresh listener stops game updates from reaching a paused screen; onResume
        // installs it again.
        setGameRefreshListener(null)
        subscribe()
        // Dialogs are dismissed and their references dropped so they do not outlive the paused
        // screen; the show methods store them again.
        mUsageDialog?.dismiss()
        mUsageDialog = null
        mInstallDialog?.dismiss()
        mInstallDialog = null
        onlineStatusPing.stop()
    }

    override fun onResume() {
        // The listener is installed before super.onResume. It refreshes mGame from GameManager,
        // except for a SearchGame.
        setGameRefreshListener {
            if(mGame !is SearchGame){
                updateGame(GameManager.getInstance().getGame(mGame?.packageNumber ?: ""))
            }
        }
        super.onResume()

        if(mGame == null && mPid.isEmpty()) {
            // finish is requested, but the rest of onResume still runs.
            finish()
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // The notification id is the hash of the package number. If mGame is null, Kotlin's
        // hashCode on a null value gives 0, so id 0 is cancelled.
        manager?.cancel(mGame?.packageNumber.hashCode())
        // The game id goes to DialogManager only when the screen was opened from a badge
        // notification.
        DialogManager.showDialogs(this, if(fromNotif == IS_FROM_BADGE_NOTIF) getGameID() else "")

        val room = intent?.getSerializableExtra("room_arg") as? GameRoom
        if(room != null) {
            // The extra is removed before the chat opens, so coming back to this screen does not
            // open the room again.
            intent?.removeExtra("room_arg")
            val intent = Intent(this, GameRoomChatActivity::class.java)
                .putExtra("room_arg", room)
            startActivity(intent)
        }

        onlineStatusPing.start()
    }

    fun refreshTabs() {
        // Asks the room manager for a chat icon for the current page; 0 means none, and the tab
        // text is left unchanged.
        var drawable = UltraRoomManager.getCurrentGameChatRoomManager()?.getChatButton(getPage()) ?: 0
        if(drawable != 0) {
            // Puts the drawable at index 0 of a four-space string, so the chat tab shows only the
            // icon.
            val text = StringHelper.insertDrawable("    ", createDrawable(this, drawable), 0)
            mTabLayout?.getTabAt(CHAT_PAGE)?.setText(text)
        }
    }

    fun showInstallDialog(dialog: GenericDialog) {
        // Stored so onPause can dismiss it; the details fragment is paused until onDismissDialog
        // resumes it.
        mInstallDialog = dialog
        dialog.show()
        mViewPager?.gameDetailsFragment?.dialogPause()
    }

    /**
     * The bottom sheet is not stored, so onPause does not dismiss it; only the fragment is paused.
     */
    fun showPermissionsSheet(game: Game, listId: String, webView: WebView) {
        PermissionsBottomSheet(game, listId, webView).show(this)
        mViewPager?.gameDetailsFragment?.dialogPause()
    }

    fun showUsageDialog() {
        val dialog = getDialog(this, mGame)
        mUsageDialog = dialog
        dialog.show()
        mViewPager?.gameDetailsFragment?.dialogPause()
    }

    fun updateGame(game: Game?) {
        // A null game is ignored, so a lookup that misses keeps the current game on screen.
        if(game != null) {
            mGame = game
            val gameDetailsFragment = mViewPager?.gameDetailsFragment
            gameDetailsFragment?.updateGame(game)

            val pid = if(fromNotif == IS_FROM_BADGE_NOTIF) game.packageNumber else ""
            DialogManager.showDialogs(this, pid)
        }
    }
}
