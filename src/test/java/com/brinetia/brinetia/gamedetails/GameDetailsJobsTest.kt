/*
 * Drives game details, game rooms, join requests, leaderboards, profiles, level-ups and loyalty
 * screens through the app's own managers and activities under Robolectric. Each test starts from
 * signIn, which takes a new backend base URL and logs in ben_builds. The helpers gameOf and
 * roomsOf fetch a Game by pid and load a GameRoomManager for it. Results arrive through callbacks,
 * so every request is followed by AppRun.settle() before any captured value is read. postAs acts
 * as a second player over its own HTTP client and cookie jar, so that player's requests never
 * share the app's session.
 */
package com.brinetia.brinetia.gamedetails

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import android.widget.EditText
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.AppRun
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.Room
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomrequests.JoinRequestManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomChatActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate.GameRoomColorActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate.GameRoomDescriptionActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate.GameRoomEmojiActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate.GameRoomNameActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate.GameRoomPrivacyActivity
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyGamesActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusActivity
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.CreatorRoomUser
import com.brinetia.brinetia.gamedetails.gxphistory.GxpHistoryActivity
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.leaderboards.GlobalLeaderboardActivity
import com.brinetia.brinetia.leaderboards.Leaderboard
import com.brinetia.brinetia.leaderboards.LeaderboardProfile
import com.brinetia.brinetia.levelups.LevelUp
import com.brinetia.brinetia.levelups.LevelUpBundle
import com.brinetia.brinetia.levelups.LevelUpList
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatus
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusRenderer
import com.brinetia.brinetia.privatechat.PrivateChatActivity
import com.brinetia.brinetia.services.BrinetiaMessagingService
import com.brinetia.brinetia.services.InstallRedirectService
import com.brinetia.brinetia.user.UserManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Game details, rooms and loyalty jobs through the app's own classes, signed in as the
 * seeded player ben_builds against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GameDetailsJobsTest {
    /**
     * A getter, so every use asks AppRun.context() again instead of keeping the first context it
     * returned.
     */
    private val ctx get() = AppRun.context()
    /**
     * Package id of the seeded game that the details, rooms, leaderboard, push and loyalty tests
     * share.
     */
    private val gems = "com.example.gemcascade"
    /**
     * Set in signIn before each test; postAs builds its request URIs by appending a route string
     * straight onto it.
     */
    private lateinit var base: String

    @Before
    fun signIn() {
        base = AppRun.freshBackend()
        CommunicationManager.setTestRunningTrue()
        UserManager.loginWithUsername(ctx, "ben_builds", "benpass1", BrinetiaCallback(ctx), true)
        // The login reports back through a callback, so settling is needed before the local user
        // can be checked.
        AppRun.settle()
        // Checking the username here makes a failed login fail in setup, not later inside an
        // unrelated room or badge assertion.
        assertEquals("ben_builds", UserManager.localUser()?.username)
    }

    /**
     * Builds the error callback used where a request must succeed: any error path fails the test
     * with both strings and the code in the message.
     */
    private fun failOnError(): (String, String, Int) -> Unit = { d, m, c -> throw AssertionError("$d $m $c") }

    /** The game as the app fetches one game by pid (install/oneinstall). */
    private fun gameOf(pid: String): Game {
        // Written only from onSuccess, so it stays null if the request failed or had not finished
        // when settle returned.
        var game: Game? = null
        CommunicationManager.getInstance().getSingleGame(ctx, pid, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                game = Game(response.data)
            }
        })
        AppRun.settle()
        // The !! turns a missing game into an immediate exception instead of a null handed on to
        // an intent or a room manager.
        return game!!
    }

    /**
     * Registers the new manager as UltraRoomManager's current game chat manager, then creates the
     * game's chat room from the fetched Game and loads the rooms, failing the test on any error.
     */
    private fun roomsOf(pid: String) = GameRoomManager(pid).also {
        UltraRoomManager.currentGameChatRoomManager = it
        it.createChatRoom(gameOf(pid))
        it.fetchItems(ctx, true, null, failOnError())
        AppRun.settle()
    }

    /** Another player's request, sent the way the app sends it. */
    private fun postAs(user: String, password: String, route: String, form: String): JSONObject {
        // A new CookieManager per call keeps the session cookie from this player's login inside
        // this client only, so the app stays signed in as ben_builds.
        val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
        // Posts the form as URL-encoded text, although the callers' form values are passed
        // unencoded, and parses the body as a JSONObject; a body that is not JSON throws.
        fun call(r: String, f: String) = JSONObject(http.send(HttpRequest.newBuilder(URI.create(base + r))
            .POST(HttpRequest.BodyPublishers.ofString(f)).header("Content-Type", "application/x-www-form-urlencoded")
            .build(), HttpResponse.BodyHandlers.ofString()).body())
        // The login response is discarded; only the session cookie it sets matters for the
        // following call.
        call("login", "uname=$user&pwd=$password")
        return call(route, form)
    }

    @Test
    fun gameDetailsShowsTheGameWithItsTabs() {
        val game = gameOf(gems)
        val activity = AppRun.start(Intent(ctx, GameDetails::class.java).putExtra("com.brinetia.brinetia.GAME_DETAILS", game))
        assertTrue(AppRun.visibleTexts(activity).any { it.contains("Gem Cascade") })
        // The details pager is expected to carry exactly three tabs for this game.
        assertEquals(3, (activity as GameDetails).getViewPager()?.adapter?.count)
    }

    /** Taps the list row that shows the text. */
    private fun tapRow(activity: Activity, text: String) {
        // Climbs from the view showing the text until its parent is the RecyclerView, so the click
        // lands on the whole row item, which holds the row's click handling.
        var row: View = AppRun.viewWithText(activity, text)
        // If the text is not inside a RecyclerView, the climb reaches the top of the hierarchy and
        // the cast fails, ending the test with an exception.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
    }

    @Test
    fun theInstallButtonSendsTheClickThenOpensTheStoreForTheGame() {
        AppRun.grantMainScreenAccess()
        val details = AppRun.start(Intent(ctx, GameDetails::class.java).putExtra("com.brinetia.brinetia.GAME_DETAILS", gameOf("com.example.bubblepop")))
        details.findViewById<View>(R.id.game_details_install_button).performClick()
        AppRun.settle()
        // The install button opens a confirmation dialog; its positive button goes on with the
        // install.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive).performClick()
        AppRun.settle()
        // the tracking link's redirects end on the store page
        val web = details.findViewById<WebView>(R.id.game_web)
        // Robolectric's WebView loads nothing, so the page finish is reported by hand with the
        // last URL the app asked it to load.
        val link = shadowOf(web).lastLoadedUrl
        shadowOf(web).webViewClient.onPageFinished(web, link)
        // Idling the main looper for three seconds runs work the app posted with a delay of up to
        // that long after the page finished.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        AppRun.settle()
        // The backend's recorded requests must include one whose route ends in click and whose pid
        // is the game installed.
        assertTrue(stubs.backend.Backend.recorded().any { it.optString("route").endsWith("click") && it.getJSONObject("params").getString("pid") == "com.example.bubblepop" })
        assertEquals("market://details?id=com.example.bubblepop", shadowOf(details.application).nextStartedActivity.dataString)
        // Drains every service the application started, stopping at the first null, so the check
        // finds the redirect service whatever order the services started in.
        val services = generateSequence { shadowOf(details.application).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(services.contains(InstallRedirectService::class.java.name))
    }

    @Test
    fun aCompletedBadgeIsCollectedFromTheGamesDetails() {
        // Credits are read before the tap, so the check below compares against the value just
        // before collecting.
        val credits = UserManager.localUser()!!.credits
        val details = AppRun.start(Intent(ctx, GameDetails::class.java).putExtra("com.brinetia.brinetia.GAME_DETAILS", gameOf(gems))) as GameDetails
        // Brings the badges into view so the Gem Rookie row exists in the list for tapRow to find.
        details.getViewPager()!!.gameDetailsFragment.scrollToBadges()
        AppRun.settle()
        tapRow(details, "Gem Rookie")
        AppRun.settle()
        // Collecting this badge is expected to add exactly 20 credits and to leave a dialog
        // showing.
        assertEquals(credits + 20, UserManager.localUser()!!.credits)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun roomsTabListsJoinedAndPopularRoomsAndTheGeneralRoom() {
        val manager = roomsOf(gems)
        assertTrue(manager.joinedRooms.any { it.roomId == "r_gem_tips" && it.userEligibility == Room.ELIGIBILITY_IN })
        assertTrue(manager.popularRooms.any { it is GameRoom.GeneralGameRoom })
        // The -1 fallback makes a missing creator room fail this equality check rather than throw.
        assertEquals(1, manager.creatorRoom?.minLevel ?: -1)
    }

    @Test
    fun wizardCreatesARoomThatTheCreatorCanEditAndDelete() {
        val manager = roomsOf(gems)
        // Emoji and privacy are set on creatorRoom directly, so the emoji and privacy screens only
        // have to pass Next.
        manager.creatorRoom!!.apply { emoji = "🦉"; privacy = Room.PRIVACY_PRIVATE }
        var step = AppRun.start(Intent(ctx, GameRoomNameActivity::class.java))
        (step.findViewById<ViewGroup>(R.id.game_room_name_edit).getChildAt(0) as EditText).setText("Night owls")
        (step.findViewById<ViewGroup>(R.id.game_room_desc_edit).getChildAt(0) as EditText).setText("Late play")
        // name, description, emoji, colour (the first swatch), privacy: each goes on with Next
        for (next in listOf(GameRoomDescriptionActivity::class.java, GameRoomEmojiActivity::class.java, GameRoomColorActivity::class.java, GameRoomPrivacyActivity::class.java)) {
            // Only the colour screen has this swatch; on every other screen findViewById returns
            // null and the safe call does nothing.
            step.findViewById<View>(R.id.room_color_1)?.performClick()
            assertTrue(step.findViewById<View>(R.id.next_button).isEnabled)
            step.findViewById<View>(R.id.next_button).performClick()
            // Each Next starts the following wizard screen, which is taken from the started
            // intents and run; after the loop step is the privacy screen.
            step = AppRun.start(AppRun.nextStarted(next))
        }
        // Next on the privacy screen creates the room and finishes the wizard.
        step.findViewById<View>(R.id.next_button).performClick()
        AppRun.settle()
        assertTrue(step.isFinishing)
        val room = manager.createdRooms.single { it.title == "Night owls" }
        assertEquals("Late play", room.shortDescription)
        // The room must be made by ben_builds as its creator, and able to take join requests.
        assertTrue(room.getLocalChatRoomUser() is CreatorRoomUser && room.canHaveRequests())
        // Once the room is created, creatorRoom is expected to have an empty title.
        assertEquals("", manager.creatorRoom?.title)

        // The edit carries only pid, image, minimum level, id and the new title, and the check
        // reads the title back through UltraRoomManager.
        val edit = GameRoom(room.pid, room.imageURL, room.minLevel).apply { roomId = room.roomId; title = "Early birds" }
        manager.editGameRoom(ctx, edit, {}, failOnError())
        AppRun.settle()
        assertEquals("Early birds", UltraRoomManager.getGameRoom(room.roomId)?.title)

        manager.deleteGameRoom(ctx, room, {}, failOnError())
        AppRun.settle()
        // After deletion, UltraRoomManager must no longer return the room for its id.
        assertNull(UltraRoomManager.getGameRoom(room.roomId))
    }

    @Test
    fun leavingAndJoiningMoveTheRoomInAndOutOfTheJoinedRooms() {
        val manager = roomsOf(gems)
        val room = manager.getGameRoom("r_gem_tips")!!
        // Leaving removes the room from joinedRooms; joining again must bring it back as a member
        // and make it an active room.
        manager.leaveGameRoom(ctx, room, {}, failOnError())
        AppRun.settle()
        assertTrue(manager.joinedRooms.none { it.roomId == room.roomId })
        manager.joinGameRoom(ctx, room, {}, failOnError())
        AppRun.settle()
        assertEquals(Room.STATE_MEMBER, manager.getGameRoom(room.roomId)?.state)
        assertNotNull(UltraRoomManager.getActiveRoom(room.roomId))
    }

    @Test
    fun theCreatorConfirmsARequestToJoinAPrivateRoom() {
        // ava_plays asks to join the private guild room in her own session, leaving a request for
        // its creator, ben_builds, to see.
        postAs("ava_plays", "avapass1", "gameroom/request/join", "pid=com.example.castlewars&cid=r_castle_guild&msg=hi")
        val requests = JoinRequestManager("com.example.castlewars", "r_castle_guild")
        requests.fetchItems(ctx, true, null, failOnError())
        AppRun.settle()
        // single() also fails the test if the request list holds none or more than one.
        val ava = requests.getRequests().single()
        assertEquals("hi", ava.requestMessage)
        requests.confirmRequest(ctx, ava, {}, failOnError())
        AppRun.settle()
        // A confirmed request must drop out of the pending list.
        assertTrue(requests.getRequests().isEmpty())
    }

    @Test
    fun theCreatorApprovesAllRequestsThenRemovesAMember() {
        val castle = "com.example.castlewars"
        postAs("ava_plays", "avapass1", "gameroom/request/join", "pid=$castle&cid=r_castle_guild&msg=hi")
        val requests = JoinRequestManager(castle, "r_castle_guild")
        requests.fetchItems(ctx, true, null, failOnError())
        AppRun.settle()
        requests.confirmAllRequests(ctx, {}, failOnError())
        AppRun.settle()
        // Returns the raw member data as a string, so membership is checked by whether ava's uid
        // p_ava appears in it.
        fun members(): String {
            var list = ""
            CommunicationManager.getInstance().getGameRoomMembers(ctx, castle, "r_castle_guild", 0, object : BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse) {
                    list = response.data.toString()
                }
            })
            AppRun.settle()
            return list
        }
        assertTrue(members().contains("p_ava"))

        val manager = roomsOf(castle)
        // Removes ava by uid through the room manager, after which the member list must no longer
        // contain her.
        manager.kickOutGameRoom(ctx, manager.getGameRoom("r_castle_guild"), "p_ava", {}, failOnError())
        AppRun.settle()
        assertFalse(members().contains("p_ava"))
    }

    @Test
    fun aRoomActionTheServerRefusesReportsItsError() {
        val manager = roomsOf("com.example.castlewars")
        var code = 0
        // The success callback throws, so only the error path may run; it records the code the
        // server returned.
        manager.leaveGameRoom(ctx, manager.getGameRoom("r_castle_guild")!!, { throw AssertionError() }, { _, _, c -> code = c })
        AppRun.settle()
        assertEquals(574, code)
        // A refused leave must keep the room in the manager.
        assertNotNull(manager.getGameRoom("r_castle_guild"))
    }

    @Test
    fun leaderboardRanksPlayersBestFirst() {
        var board: Leaderboard? = null
        CommunicationManager.getInstance().getLeaderboard(ctx, gems, true, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                board = Leaderboard(ctx, response.data)
            }
        })
        AppRun.settle()
        val entries = board!!.entries
        assertEquals(1, entries.first().rank)
        // Every neighbouring pair must be in non-increasing score order; equal scores pass, so
        // ties are allowed.
        assertTrue(entries.zipWithNext().all { (a, b) -> a.score >= b.score })
    }

    @Test
    fun globalLeaderboardOpensAnotherPlayersProfile() {
        val board = AppRun.start(Intent(ctx, GlobalLeaderboardActivity::class.java))
        tapRow(board, "ava_plays")
        val profile = AppRun.start(AppRun.nextStarted(LeaderboardProfile::class.java))
        val texts = AppRun.visibleTexts(profile)
        // The full list of texts is the failure message, so a miss shows what the profile actually
        // displayed.
        assertTrue(texts.toString(), texts.containsAll(listOf("AVA_PLAYS", "Puzzle fan", "CHAT")))
        // The profile is another player's, so the edit button must not show.
        assertFalse(texts.contains("EDIT PROFILE"))
    }

    @Test
    fun aProfilesChatOpensOnceFollowingMadeTheConversation() {
        val profile = AppRun.start(Intent(ctx, LeaderboardProfile::class.java).putExtra("uid", "p_cleo"))
        val chat = profile.findViewById<View>(R.id.chat_button)
        // no conversation yet, so the first tap opens nothing
        AppRun.touch(chat)
        assertNull(AppRun.nextStarted(PrivateChatActivity::class.java))
        AppRun.touch(profile.findViewById(R.id.follow_button))
        AppRun.touch(chat)
        // After following p_cleo, the same button must open the private chat.
        assertNotNull(AppRun.nextStarted(PrivateChatActivity::class.java))
    }

    @Test
    fun gxpHistoryListsTheDaysPlayed() {
        val game = gameOf("com.example.castlewars")
        val activity = AppRun.start(Intent(ctx, GxpHistoryActivity::class.java).putExtra(GxpHistoryActivity.GAME_EXTRA, game))
        assertTrue(AppRun.visibleTexts(activity).any { it.contains("GXP") })
    }

    @Test
    fun levelUpQueueShowsEachBundleThenEnds() {
        // One added bundle gives a level-up at index 0 and null at index 1, which is where the
        // queue ends.
        val list = LevelUpList().apply { addBundle(LevelUpBundle(1, 3, 20, 5, "Gem Cascade")) }
        assertNotNull(list.getLevelUp(0))
        assertNull(list.getLevelUp(1))
        val empty = AppRun.start(Intent(ctx, LevelUp::class.java).putExtra(LevelUp.LEVEL_UPS, LevelUpList()))
        // Started with an empty list, the level-up screen finishes at once.
        assertTrue(empty.isFinishing)
    }

    @Test
    fun loyaltyProgressCountsGemsTowardTheNextTier() {
        // Silver, 30 gems, tiers silver 20, gold 60, platinum 150: the bar's maximum is 150,
        // platinum's value, and the text starts with the 30 gems held.
        val data = JSONObject("""{"lsLevel":"silver","status":{"gems":30},"loyaltyStatusParams":{"tiers":{"silver":20,"gold":60,"platinum":150}}}""")
        val renderer = LoyaltyStatusRenderer(ctx, LoyaltyStatus(data))
        assertEquals(150, renderer.loyaltyMaxProgress)
        assertTrue(renderer.loyaltyProgressBarDesc(false).toString().startsWith("30"))
        // At platinum, with neither status nor tiers given, the progress text must not contain
        // "::".
        val top = LoyaltyStatusRenderer(ctx, LoyaltyStatus(JSONObject("""{"lsLevel":"platinum"}""")))
        assertFalse(top.loyaltyProgressBarDesc(false).toString().contains("::"))
    }

    @Test
    fun activeRoomsFeedTheChatTabAndCountPushedMessages() {
        UltraRoomManager.fetchItems(ctx, true, null, failOnError())
        AppRun.settle()
        // Baseline unread count before any push; the check below expects exactly one more after
        // both messages.
        val unread = UltraRoomManager.getActiveRoom("r_gem_tips")!!.unreadMessages
        var told: GameRoom? = null
        // The listener keeps the last room it was told about, which must be r_gem_tips once the
        // messages are handled.
        UltraRoomManager.setGameRoomListener(callback = { told = it })
        // a message from the room's topic, then one pushed to the user alone
        for (from in listOf("/topics/gameroom-r_gem_tips", "push")) {
            // Each message goes through a newly created messaging service, as a delivered push
            // would reach the app.
            Robolectric.buildService(BrinetiaMessagingService::class.java).create().get().onMessageReceived(
                RemoteMessage.Builder("push").addData("from", from).addData("uid", "p_ava").addData("title", "Gem tips")
                    .addData("noti_message", "Try the blue combo")
                    .addData("room", """{"cid":"r_gem_tips","pid":"$gems","uid":"p_ava","title":"Gem tips","state":2,"eligibility":4}""").build())
            AppRun.settle()
        }
        assertEquals("r_gem_tips", told?.roomId)
        assertEquals(unread + 1, UltraRoomManager.getActiveRoom("r_gem_tips")?.unreadMessages)
        // UltraRoomManager is a single object, so the listener is cleared before the test returns.
        UltraRoomManager.setGameRoomListener(null)
    }

    @Test
    fun roomChatOpensOnTheRoomAndKeepsItsPushTopicUntilMuted() {
        val room = roomsOf(gems).getGameRoom("r_gem_tips")!!
        val chat = AppRun.start(Intent(ctx, GameRoomChatActivity::class.java).putExtra("room_id_arg", room.roomId))
        assertTrue(AppRun.visibleTexts(chat).containsAll(listOf("Gem tips")))
        assertFalse(chat.isFinishing)
        // The app keeps subscribed push topics in a preference list whose key ends with the local
        // user's uid.
        val topics = "firebase_topic_key_" + UserManager.localUser()!!.uid
        // Opening the room's chat must leave its topic in that list; muting the room must take it
        // out.
        assertTrue(PrefUtils.getStringList(topics).contains("gameroom-r_gem_tips"))
        MuteManager.muteRoom(room.roomId, 2)
        assertFalse(PrefUtils.getStringList(topics).contains("gameroom-r_gem_tips"))
        MuteManager.unmuteRoom(room.roomId, 2) // the muted set outlives the test
    }

    @Test
    fun loyaltyUnitsAndStatusScreensShowTheirContent() {
        // Gem Cascade opens with multiplier 2.0 and maximum 500 passed as extras.
        val units = AppRun.start(Intent(ctx, LoyaltyUnitsActivity::class.java).putExtra("game_pid", gems)
            .putExtra("game_name_extra", "Gem Cascade").putExtra("multiplier_extra", 2.0).putExtra("max_extra", 500))
        assertTrue(AppRun.visibleTexts(units).contains("Loyalty units"))
        val status = AppRun.start(Intent(ctx, LoyaltyStatusActivity::class.java))
        assertTrue(AppRun.visibleTexts(status).containsAll(listOf("Details", "Benefits", "History")))
        // the loyalty games, each with the gems a dollar earns at its multiplier (Gem Cascade's is 2)
        status.findViewById<View>(R.id.loyalty_games_shrink).performClick()
        val games = AppRun.start(AppRun.nextStarted(LoyaltyGamesActivity::class.java))
        // Reads gemsPerDollar under key "2" of the backend's loyalty_gems data, the entry the
        // games list is expected to show for Gem Cascade.
        val perDollar = (AppRun.backend("data") as JSONObject).getJSONObject("features").getJSONObject("loyalty_gems")
            .getJSONObject("params").getJSONObject("gems").getJSONObject("2").getInt("gemsPerDollar")
        // The row is the parent of the view showing the game name, and the description is looked
        // up inside that row.
        val row = AppRun.viewWithText(games, "Gem Cascade")!!.parent as View
        // The whole description must be that number, a run of non-word characters, then "for each
        // dollar"; with 12 per dollar, "12 for each dollar" matches.
        assertTrue(row.findViewById<TextView>(R.id.loyalty_game_desc).text.toString().matches(Regex("$perDollar\\W+for each dollar")))
    }
}
