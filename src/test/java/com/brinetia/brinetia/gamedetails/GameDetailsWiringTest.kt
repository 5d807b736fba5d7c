package com.brinetia.brinetia.gamedetails

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.AppRun
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.CommunicationManager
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
        Robolectric.buildService(BrinetiaMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("push").addData("nType", "loyalty_level_up").addData("level", "silver")
                .addData("title", "Silver status").addData("noti_message", "You reached Silver").build())
        AppRun.settle()
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications.single()
        val tap = shadowOf(posted.contentIntent).savedIntent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        ShadowSettings.setCanDrawOverlays(true)
        val main = AppRun.start(tap)
        val started = generateSequence { shadowOf(main.application).nextStartedActivity }.toList()
        val levelUp = AppRun.start(started.single { it.component?.className == LoyaltyStatusLevelUpActivity::class.java.name })
        assertTrue(AppRun.visibleTexts(levelUp).any { it.endsWith(" status") })
    }

    /** The game's own chat (socket chat/game) is the general room that the rooms tab lists first. */
    @Test
    fun theGamesChatOpensFromTheRoomsTabWithWhatOthersWrote() {
        val pid = "com.example.gemcascade"
        val acked = CountDownLatch(1)
        val ava = object : WebSocketClient(URI.create(base.replaceFirst("http", "ws") + "chat/game?room=$pid&uid=p_ava")) {
            override fun onOpen(handshake: ServerHandshake?) {}
            override fun onMessage(message: String?) { if (message!!.contains("\"ack\"")) acked.countDown() }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(e: Exception?) {}
        }
        assertTrue(ava.connectBlocking(5, TimeUnit.SECONDS))
        ava.send("""{"event":"message","msg":"Combo tip: swap blue first","lid":1,"type":0}""")
        assertTrue(acked.await(5, TimeUnit.SECONDS))
        val rooms = GameRoomManager(pid).also { UltraRoomManager.currentGameChatRoomManager = it }
        rooms.fetchItems(ctx, true, null, null)
        AppRun.settle()
        val general = rooms.popularRooms.first()
        assertTrue(general is GameRoom.GeneralGameRoom)
        val chat = AppRun.start(Intent(ctx, GameRoomChatActivity::class.java).putExtra("room_id_arg", general.roomId).putExtra("room_arg", general))
        assertTrue(AppRun.visibleTexts(chat).contains("Combo tip: swap blue first"))
        ava.closeBlocking()
    }
}
