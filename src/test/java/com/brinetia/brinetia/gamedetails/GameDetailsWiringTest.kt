/*
 * Two Robolectric tests check game-details flows that a push or another screen starts, each run
 * after the @Before step signs in ben_builds. The first hands a loyalty level-up push straight to
 * the messaging service. It unwraps the intent behind the posted notification, starts it, and
 * checks that the main screen goes on to the level-up screen. The second places a message in the
 * game's room from an outside websocket client, opens that room through the rooms tab of
 * GameDetails and answers there. It then checks that leaving the details stores the game's chat
 * topic for the user.
 */
package com.brinetia.brinetia.gamedetails

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.brinetia.brinetia.AppRun
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusLevelUpActivity
import com.brinetia.brinetia.services.BrinetiaMessagingService
import com.brinetia.brinetia.user.UserManager
import com.google.firebase.messaging.RemoteMessage
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Parts of the game details area that only a push or another screen starts. */
@RunWith(RobolectricTestRunner::class)
class GameDetailsWiringTest {
    private val ctx get() = AppRun.context()

    private lateinit var base: String

    @Before
    fun signIn() {
        base = AppRun.freshBackend()
        CommunicationManager.setTestRunningTrue()
        UserManager.loginWithUsername(ctx, "ben_builds", "benpass1", BrinetiaCallback(ctx), true)
        AppRun.settle()
    }

    @Test
    fun aLoyaltyLevelUpPushLeadsToTheLevelUpScreen() {
        // The service is built and created through Robolectric and its onMessageReceived is called
        // directly, so no real push delivery is involved; the nType entry selects the level-up
        // kind of push.
        Robolectric.buildService(BrinetiaMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("push").addData("nType", "loyalty_level_up").addData("level", "silver")
                .addData("title", "Silver status").addData("noti_message", "You reached Silver").build())
        AppRun.settle()
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails the test when no notification or more than one was posted.
        val posted = shadowOf(manager).allNotifications.single()
        // The content intent's saved intent holds the intent to start under EXTRA_INTENT; !! fails
        // the test if that extra is absent.
        val tap = shadowOf(posted.contentIntent).savedIntent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        ShadowSettings.setCanDrawOverlays(true)
        val main = AppRun.start(tap)
        // Drains every activity start recorded since the last read, stopping at the first null, so
        // the following single() fails if the level-up screen was started zero times or more than
        // once.
        val started = generateSequence { shadowOf(main.application).nextStartedActivity }.toList()
        val levelUp = AppRun.start(started.single { it.component?.className == LoyaltyStatusLevelUpActivity::class.java.name })
        // Passes when any shown text ends in " status", as "Silver status" from the push's title
        // would.
        assertTrue(AppRun.visibleTexts(levelUp).any { it.endsWith(" status") })
    }

    /**
     * The game's own chat (socket chat/game) is the general room that the rooms tab lists first;
     * once the user wrote there, leaving the game's details follows the game's topic.
     */
    @Test
    fun theGamesChatOpensFromTheRoomsTabAndWritingThereFollowsTheGamesTopic() {
        val pid = "com.example.gemcascade"
        // Each latch opens on one event seen by the outside client: its message being
        // acknowledged, and the app user's reply arriving.
        val acked = CountDownLatch(1)
        val thanked = CountDownLatch(1)
        // The client joins the room named by the package id as user p_ava, the same room the app's
        // game chat connects to.
        val ava = object : WebSocketClient(URI.create(base.replaceFirst("http", "ws") + "chat/game?room=$pid&uid=p_ava")) {
            override fun onOpen(handshake: ServerHandshake?) {}
            override fun onMessage(message: String?) {
                if (message!!.contains("\"ack\"")) acked.countDown()
                if (message.contains("Thanks ava")) thanked.countDown()
            }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(e: Exception?) {}
        }
        assertTrue(ava.connectBlocking(5, TimeUnit.SECONDS))
        // Waiting for the ack means the server has answered this message before the app opens the
        // chat and is expected to show it.
        ava.send("""{"event":"message","msg":"Combo tip: swap blue first","lid":1,"type":0}""")
        assertTrue(acked.await(5, TimeUnit.SECONDS))
        var game: Game? = null
        // game is set only inside onSuccess after the settle, so it stays null if the fetch fails
        // and GameDetails then gets a null extra.
        CommunicationManager.getInstance().getSingleGame(ctx, pid, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) { game = Game(response.data) }
        })
        AppRun.settle()
        AppRun.installProviders()
        val leaving = Robolectric.buildActivity(GameDetails::class.java, Intent(ctx, GameDetails::class.java).putExtra("com.brinetia.brinetia.GAME_DETAILS", game)).setup()
        AppRun.settle()
        val pager = leaving.get().getViewPager()!!
        pager.currentItem = GameDetails.CHAT_PAGE
        AppRun.settle()
        val titles = ArrayList<View>()
        // findViewsWithText collects views whose text contains the string, ignoring case, so
        // hidden copies are gathered too; the next line keeps the first one shown, which is the
        // general room listed first.
        pager.gameRoomsFragment.view!!.findViewsWithText(titles, "Gem Cascade", View.FIND_VIEWS_WITH_TEXT)
        var general = titles.first { it.isShown }
        // Climbs from the title to the first ancestor with a click listener, that is the row the
        // user taps.
        while (!general.hasOnClickListeners()) general = general.parent as View
        general.performClick()
        val chat = AppRun.start(AppRun.nextStarted(GameRoomChatActivity::class.java))
        assertTrue(AppRun.visibleTexts(chat).contains("Combo tip: swap blue first"))
        val box = chat.findViewById<ViewGroup>(R.id.message_text)
        (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<EditText>().first().setText("Thanks ava")
        (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<ImageView>().forEach { it.performClick() }
        AppRun.settle()
        // The outside client seeing "Thanks ava" proves the reply went out over the socket.
        assertTrue(thanked.await(5, TimeUnit.SECONDS))
        chat.onBackPressed()
        leaving.get().onBackPressed()
        leaving.pause()
        // The topic list is stored under "firebase_topic_key_" plus the user's uid and is read
        // only after both back presses and the pause; for this game it must contain
        // "gamechat-com.example.gemcascade".
        val topics = PrefUtils.getStringList("firebase_topic_key_" + UserManager.localUser()!!.uid)
        assertTrue(topics.contains("gamechat-$pid"))
        ava.closeBlocking()
    }
}
