/*
 * Runs the install-or-play flow behind the game details button, from the click through permission
 * checks, tracking-link loading and the server click call, to launching the game or opening the
 * store listing. initializeButton stores the game, list id and WebView and wires the click
 * listener to onInstallClick. That method either redirects at once or loads the tracking URL in
 * the WebView, where GameDetailsWebViewClient's delayed runnables decide between
 * onAlreadyConverted, sendClickToServer and clickFail. Every successful path ends in redirect,
 * which updates GameManager's lists and then calls onFinish. A connectivity check runs alongside,
 * and its result is compared with the server outcome in validateInternetCheck.
 */
package com.brinetia.brinetia.gamedetails.gameinfo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.RootDetectedDialog
import com.brinetia.brinetia.dialogs.RootDetectedDialogManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.GameParser
import com.brinetia.brinetia.game.InstallActivityManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.dialogs.InstallDialog
import com.brinetia.brinetia.impressions.ImpressionManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.mars.MarsRoverManager
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.profile.create.OverlayActivity
import com.brinetia.brinetia.services.InstallRedirectService
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.shortcuts.ShortcutViewModel
import com.brinetia.brinetia.shortcuts.isFirstLaunch
import com.brinetia.brinetia.signup.permissions.PermissionsBottomSheet
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.timeplay.TimeTrackingKt
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.SpeechBubbleView
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**
 * Holds per-click state in mutable fields, so one button serves one game at a time and
 * initializeButton must run before any click.
 */
class GameDetailsButton(val c: Context, attrs: AttributeSet) : PressableButton(c, attrs) {

    private var game: Game? = null
    /**
     * Passed to getGameBundle for every analytics bundle and to the server click call, so it
     * should be set before the first click.
     */
    private var listId: String = ""
    private var webView: WebView? = null
    /**
     * Invoked at the end of redirect, after launching the game or opening the store, whichever
     * branch ran.
     */
    var onFinish: () -> Unit = {}
    /**
     * Null while a connectivity check is pending, then true or false once its callback fires.
     */
    private var internetCheckSuccess: Boolean? = null
    /**
     * True when the button lives inside the permissions sheet; it suppresses reopening that sheet
     * and skips the install dialog.
     */
    private var permissionsSheet: Boolean = false
    private var detailsBottomSheet: Boolean = false
    /**
     * Set once the server click succeeds, so a late or repeated success callback cannot redirect
     * twice.
     */
    private var finishedServer = false

    /**
     * Set by the first delayed WebView runnable that gets past its guards, so later runnables
     * return without acting.
     */
    private var finishedWeb = false
    private var dailyPlayTimed = false

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadTrackingLinks(webView: WebView, game: Game, url: String) {
        addLoad()
        // Cleared so a result left over from an earlier attempt cannot be compared with this
        // attempt's server outcome.
        internetCheckSuccess = null
        CommunicationManager.checkInternetConnection(c, object : BrinetiaCallback(c) {
            override fun onFailure(errDomain: String?, errMessage: String?, errCode: Int) {
                internetCheckSuccess = false
                validateInternetCheck()
            }

            override fun onSuccess() {
                internetCheckSuccess = true
                validateInternetCheck()
            }
        })
        //Save when the user last clicked a game
        PrefUtils.saveToPrefs(
            LAST_TRACKING_LINK_CLICK + "_${game.packageNumber}",
            System.currentTimeMillis().toString()
        )
        val settings = webView.settings
        settings.javaScriptEnabled = true
        // A new client per load gives each attempt its own startTime and handler.
        val webClient = GameDetailsWebViewClient(this, game)
        webView.webViewClient = webClient
        webView.loadUrl(url)
    }

    /**
     * Logs a reattribution when the game's did matches the local user's, otherwise a reclick. With
     * no local user the comparison is against an empty string, and the reclick event is logged.
     */
    private fun onAlreadyConverted(game: Game) {
        val user = UserManager.localUser()
        val did = user?.did ?: ""
        val b = game.getGameBundle(listId)
        b.putString("DID", "" + game.did)
        Analytics.logEvent(
            if (game.did == did) "BRINETIA_REATTRIBUTION_SUCCESS"
            else "BRINETIA_RECLICK_SUCCESS",
            b
        )
        redirect(game)
    }

    /**
     * Returns early when the button is no longer waiting, so a cancelled or already finished
     * attempt shows no error.
     */
    private fun clickFail(url: String?, game: Game, time: Long) {
        if (!isWaiting) {
            return
        }
        removeLoad(true)
        //Send a Click Fail, but first check for internet.
        val connectivityManager = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectionInfo = connectivityManager.activeNetworkInfo
        // Only with an active connection is the failure recorded locally, logged and sent to the
        // server; otherwise a network error is built instead.
        if (connectionInfo != null && connectionInfo.isConnected) {
            GameManager.getInstance().saveClickFailed(game.packageNumber)
            val b = game.getGameBundle(listId)
            b.putString("IS_DW", "" + game.isDiscover)
            b.putString("URL", url)
            b.putString("TIME", "" + time)
            Analytics.logEvent("CLICK_FAIL", b)
            CommunicationManager.getInstance().clickFail(
                context, game,
                object : BrinetiaHttpResponseHandler() {
                    override fun onSuccess(response: BrinetiaServerResponse) {
                    }

                    override fun onFailure(errDomain: String, errMessage: String, errCode: Int) {
                    }
                }
            )
            val context = this.context
            if (context != null) {
                //Show error dialog about click fail
                val dlg = BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    context, ErrorResponses.CLICK_FAIL_ERROR, false
                )
                if (dlg != null) {
                    // Confirming the dialog backs out of the hosting activity when the context is
                    // an Activity; any exception from that is swallowed.
                    dlg.onPositive { _, _ ->
                        try {
                            val activity = context as? Activity
                            activity?.onBackPressed()
                        } catch (e: Exception) {
                        }
                    }
                    dlg.setCancelable(false)
                    dlg.show()
                }
            }
        } else {
            //Otherwise, show network error
            BrinetiaErrorDialog.createBrinetiaErrorDialog(
                this.context,
                ErrorResponses.NETWORK_NOT_CONNECTED_ERROR
            )
        }
    }

    /**
     * Marks the game as installed and played now, and moves it out of the discover list into keep
     * playing before choosing between launching and opening the store.
     */
    private fun redirect(game: Game) {
        game.lpl = System.currentTimeMillis()
        game.isInstall = true
        GameManager.getInstance().removeDiscoverWeeklyGame(game.packageNumber)
        GameListManager.addKeepPlayingGame(this.context, game.packageNumber)

        val gameManager = GameManager.getInstance()
        // When the pinned game is the one being redirected, a new pinned game is picked from
        // moreGames and removed from that list so it does not show twice.
        if (game.packageNumber == gameManager.pinnedGame?.packageNumber) {
            GameParser.setPinnedGame(GameManager.getInstance().moreGames)
            GameManager.getInstance().pinnedGame?.let {
                GameManager.getInstance().removeMoreGame(it.packageNumber)
            }
        }
        // Installed games are moved from more games to keep playing and launched. Uninstalled,
        // unconverted games go back to more games before the store opens.
        if (TimeTracking.isGameInstalled(game, c)) {
            GameManager.getInstance().removeMoreGame(game.packageNumber)
            GameManager.getInstance().addKeepPlayingGame(game)
            launchGame(game)
        } else {
            if (!game.converted) {
                GameManager.getInstance().removeKeepPlayingGame(game.packageNumber)
                GameManager.getInstance().addMoreGame(game)
                GameManager.getInstance().transformOfferToInstall(game.packageNumber)
            }
            goToPlayStore(game)
        }
        onFinish()
    }

    /**
     * Both values are lazy, and the && chain evaluates left to right, so the feature lookup and
     * view model are only built when the game is not shown in the details bottom sheet and this is
     * its first launch.
     */
    private fun launchGame(game: Game) {
        val shortcutFeature = lazy { FeatureManager.getFeature("pinned_shortcut") }
        val shortcutViewModel = lazy {
            ShortcutViewModel(
                GameShortcutManager.getShortcutManager(c),
                shortcutFeature.value,
                game
            )
        }
        if (!detailsBottomSheet && game.isFirstLaunch() && shortcutViewModel.value.gameLaunchTriggerAllowed) {
            // The game is stored for launch on resume, and a shortcut is created instead of
            // launching right away.
            GameShortcutManager.launchOnResume = game
            GameShortcutManager(c, shortcutFeature.value).createShortcut(game, false)
        } else {
            TimeTrackingKt.launchGame(c, game.packageNumber)
        }
    }

    /**
     * Must be called before the button is clicked, because onInstallClick and
     * requestGameLaunchPermissions read the fields set here.
     */
    fun initializeButton(
        game: Game, listId: String, webView: WebView,
        timeTrackFailPopover: View?,
        permissionsSheet: Boolean = false,
        detailsBottomSheet: Boolean = false
    ) {
        this.game = game
        this.webView = webView
        this.listId = listId
        this.permissionsSheet = permissionsSheet
        this.detailsBottomSheet = detailsBottomSheet

        setOnClickListener {
            // A recent root detection blocks the whole flow; otherwise the signup wall runs first,
            // and the install path only starts inside its callback.
            if (RootDetectedDialogManager.rootDetectedRecently(c)) {
                // don't continue if we've recently detected root on the device
                RootDetectedDialog(c).show()
            } else {
                val context = this.context
                UserManager.promptSignupWall(context, "GUEST_CONVERT_GAME") {
                    timeTrackFailPopover?.visibility = View.GONE
                    onInstallClick(game, webView)
                    SpeechBubbleView.setInstallBannerSeen()
                    MarsRoverManager.checkForRoot(c)
                }
            }
        }

        // The label is chosen once, at initialization, from the install state at that moment.
        setMainString(c.getString(
            if (TimeTracking.isGameInstalled(game, c)) R.string.play_game
            else R.string.install_game
        ))

        dailyPlayTimed = FeatureManager.getFeature("daily_play")
            .getBooleanParam("timed", true)
    }

    /**
     * Checks run in a fixed order: permissions, then installed and known, then install in
     * progress, then previously installed, then the first-time path. Each earlier match returns
     * before the later ones run.
     */
    fun onInstallClick(game: Game, wv: WebView) {
        var b = game.getGameBundle(listId)
        b.putString("IS_DW", "" + game.isDiscover)
        Analytics.logEvent("GAME_DETAILS_BUTTON_CLICK", b)
        TimeHelper.startTimeService(this.context, true, game.packageNumber)
        // When a permission sheet or dialog is shown, the attempt stops here and is expected to be
        // retried after the user responds.
        if (requestGameLaunchPermissions()) return
        val url = ImpressionManager.impressLink(game.appURL, game.packageNumber)
        // Both guards are reset so the new attempt's runnables and server callback are allowed to
        // act.
        finishedWeb = false
        finishedServer = false
        //Check if installed!
        if (TimeTracking.isGameInstalled(game, c) && (
                    GameManager.getInstance().getKeepPlayingGame(game.packageNumber) != null ||
                            game.isInstall)
        ) {

            Analytics.logEvent("GAME_DETAILS_LAUNCH", b)
            redirect(game)
            return
        } else if (TimeTracking.isGameInstalling(game.packageNumber, c)) {
            Analytics.logEvent("GAME_DETAILS_TO_INSTALL_LOAD", b)
            c.startActivity(InstallActivityManager.getIntent(context, game))
            return
        } else if (game.isInstall) {
            Analytics.logEvent("GAME_DETAILS_REMOVED_INSTALL", b)
            val lastClick = PrefUtils.getLong(LAST_TRACKING_LINK_CLICK + "_${game.packageNumber}")
            val timeSinceLastClick = System.currentTimeMillis() - lastClick
            if (timeSinceLastClick > TIME_UNTIL_NEXT_CLICK && url.isNotEmpty())
                loadTrackingLinks(wv, game, url)
            else
                redirect(game)
            return
        }

        Analytics.logEvent(
            if (this.context?.let { CommunicationManager.isConnectedToWifi(it) } == true) {
                "GAME_DETAILS_CLICK_WIFI_CONNECTED"
            } else "GAME_DETAILS_CLICK_WIFI_NOT_CONNECTED"
        )

        // A first-time install from outside the permissions sheet asks for confirmation first;
        // every other case loads the tracking link straight away.
        if (!game.isInstall &&
            !TimeTracking.isGameInstalled(game, c) && !permissionsSheet
        ) {
            showInstallDialog(wv, game, url)
        } else {
            loadTrackingLinks(wv, game, url)
        }
    }

    private fun goToPlayStore(game: Game) {
        // The redirect service gets the game before the store opens. If no app handles the store
        // link, the service is stopped again.
        val redirect = Intent(
            context,
            InstallRedirectService::class.java
        ).putExtra("game", game)
        this.context.startService(redirect)

        val goToMarket =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=${game.packageNumber}")
            )
        goToMarket.flags = 285212672
        try {
            c.startActivity(goToMarket)
        } catch (notFoundException: ActivityNotFoundException) {
            this.context.stopService(redirect)
        }
    }

    /**
     * Each page start reschedules a 30 second check and each page finish reschedules a 3 second
     * check. removeCallbacksAndMessages drops the pending one, so only the check for the latest
     * page event can fire. A redirect chain therefore settles 3 seconds after its final page
     * finishes.
     */
    private class GameDetailsWebViewClient(
        private val button: GameDetailsButton,
        private val game: Game
    ) : WebViewClient() {

        /**
         * Set only on the first page start, so the failure time covers the whole redirect chain
         * rather than its last hop.
         */
        private var startTime = 0L

        private val handler: Handler = Handler()
        private val longDelay = 30000L
        private val shortDelay = 3000L

        /**
         * The runnable does nothing if another runnable already finished, if the button stopped
         * waiting, or if another app is in the foreground. This app must be current when the timer
         * fires for any of the three outcomes to run.
         */
        private fun addRunnable(context: Context, handler: Handler, url: String?, delay: Long) {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (button.finishedWeb || !button.isWaiting ||
                        TimeHelper.getCurrentApp(context) != context.packageName
                    ) {
                        return
                    }
                    button.finishedWeb = true
                    //The user converted, let them install
                    if (game.converted) {
                        button.onAlreadyConverted(game)
                    } else if (game.isURLCorrect(url)) {
                        val b = game.getGameBundle(button.listId)
                        b.putString(
                            "IS_PINNED",
                            (game.packageNumber == GameManager.getInstance().pinnedGame?.packageNumber).toString()
                        )
                        Analytics.logEvent("CLICK", b)
                        button.sendClickToServer(game)
                    } else if (!game.converted) {
                        // Integer division gives whole seconds, so 4500 ms is reported as 4.
                        val totalTime = (System.currentTimeMillis() - startTime) / 1000
                        button.clickFail(url, game, totalTime)
                    }
                }
            }, delay)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning false lets the WebView follow every redirect itself, so each hop fires
            // onPageStarted and onPageFinished and resets the timers.
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            handler.removeCallbacksAndMessages(null)
            addRunnable(button.c, handler, url, shortDelay)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (startTime == 0L) {
                startTime = System.currentTimeMillis()
            }

            handler.removeCallbacksAndMessages(null)
            addRunnable(button.c, handler, url, longDelay)
        }
    }

    /**
     * Server success redirects only once per attempt, and only while the button waits and this app
     * is in the foreground.
     */
    private fun sendClickToServer(game: Game) {
        CommunicationManager.getInstance().click(c, game, listId, object :
                BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse) {
                    if (finishedServer || !isWaiting ||
                        TimeHelper.getCurrentApp(c) != c.packageName
                    ) return
                    finishedServer = true
                    // Runs here as well as in the connectivity callback, so the comparison happens
                    // whichever of the two results arrives second.
                    validateInternetCheck()
                    val b = game.getGameBundle(listId)
                    b.putString("IS_DW", "" + game.isDiscover)
                    Analytics.logEvent("BRINETIA_CLICK_SUCCESS", b)

                    val pushTime = PrefUtils.getFromPrefs("push_time", null)
                    val time = pushTime?.toLong() ?: 0
                    // The window is 1800000 ms. A missing push_time becomes 0, which makes the
                    // difference far larger than the window, so no notification event is logged.
                    if (System.currentTimeMillis() - time < 1000 * 60 * 30) {
                        //Click came shortly after a push notification
                        val pid = PrefUtils.getFromPrefs("push_pid", null)
                        val pushType = PrefUtils.getFromPrefs("push_type", null)
                        pushType?.let { b.putString("PUSH_TYPE", it) }
                        pid?.let {
                            Analytics.logEvent(
                                if (it == game.packageNumber)
                                    "NOTIFICATION_SAME_INSTALL" else "NOTIFICATION_DIFFERENT_INSTALL",
                                b
                            )
                        }
                    }
                    redirect(game)
                }

                // Ignored once the button has stopped waiting; otherwise loading ends and the
                // server's error domain, message and code are passed to the error dialog.
                override fun onFailure(errDomain: String, errMessage: String, errCode: Int) {
                    if (!isWaiting) {
                        return
                    }
                    removeLoad(true)
                    //Show the error message from server
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                        context, errDomain,
                        errMessage,
                        errCode
                    )
                }
            })
    }

    /**
     * Confirming loads the tracking link and shows loading; declining removes loading. Inside
     * GameDetails the activity hosts the dialog and is told when it is dismissed.
     */
    private fun showInstallDialog(wv: WebView, game: Game, url: String) {
        val dialogPositive = View.OnClickListener {
            loadTrackingLinks(wv, game, url)
            showLoad()
        }
        val dialogNegative = View.OnClickListener {
            //We should clear our callbacks, and be done.
            removeLoad(true)
        }
        val onDismissListener = DialogInterface.OnDismissListener {
            val activity = c as? GameDetails
            activity?.onDismissDialog()
        }
        val detailsActivity = c as? GameDetails
        detailsActivity?.showInstallDialog(
            InstallDialog(
                c, game.title, dialogPositive,
                dialogNegative, onDismissListener
            )
        )
        //Outside GameDetails, show the dialog directly
        if (c !is GameDetails) {
            InstallDialog(
                c, game.title, dialogPositive,
                dialogNegative, onDismissListener
            ).show()
        }
    }

    /**
     * Logs only when the server click succeeded but the connectivity check reported failure. A
     * check still pending (null) or successful logs nothing.
     */
    private fun validateInternetCheck() {
        if (finishedServer && internetCheckSuccess == false) {
            Analytics.logEvent("INTERNET_CHECKER_FALSE_NEGATIVE", c)
        }
    }

    /**
     * Returns true when a sheet or dialog was shown, telling the caller to stop. The permissions
     * sheet is skipped when the button is already inside it, and when game or WebView is not yet
     * set.
     */
    fun requestGameLaunchPermissions(): Boolean {
        val c = this.context
        if (PermissionsManager.shouldShowPermissionsSheet(c) && !permissionsSheet) {
            val g = game
            val wv = webView
            if (wv != null && g != null) {
                showPermissionsSheet(this.context, g, listId, wv)
                return true
            }
        }
        // && binds tighter than ||, so the usage dialog appears when usage access is missing, or
        // when overlay is missing and a combined permission request is wanted.
        if (!PermissionsManager.isUsageAccessAllowed(this.context) ||
            !PermissionsManager.isOverlayAllowed(this.context) &&
            OverlayActivity.shouldRequestCombinedPermission()
        ) {
            showUsageDialog(this.context)
            return true
        }
        return false
    }

    private fun showPermissionsSheet(context: Context, game: Game, listId: String, wv: WebView) {
        // Inside GameDetails the activity shows the sheet. Elsewhere the app context is cast to
        // BrinetiaActivity to host it.
        val c = context as? GameDetails
        if (c != null)
            c.showPermissionsSheet(game, listId, wv)
        else
            (AppManager.getContext() as BrinetiaActivity).let {
                PermissionsBottomSheet(game, listId, wv).show(it)
            }
    }

    /**
     * GameDetails shows its own usage dialog; any other context gets one built from the current
     * game.
     */
    private fun showUsageDialog(context: Context) {
        val c = context as? GameDetails
        if (c != null) {
            c.showUsageDialog()
        } else {
            val dlg = GameDetails.getDialog(context, game)
            dlg.show()
        }
    }

    companion object {
        /**
         * Suffixed with the game's packageNumber, so each game keeps its own last-click time.
         */
        private const val LAST_TRACKING_LINK_CLICK = "last_tracking_link_click"
        /**
         * 300000 ms; a previously installed game's tracking link is reloaded only when the last
         * click is older than this.
         */
        private const val TIME_UNTIL_NEXT_CLICK = 1000 * 60 * 5  //Five minutes
    }
}
