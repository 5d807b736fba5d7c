/*
 * Decides on each run whether to post one game notification, and which one. onReceive skips the
 * run if the app is in the foreground, if no user is logged in, or if the time is outside a daily
 * hour window. It then fetches games and splits them into three shared lists that the helpers
 * read. The helpers are tried in a fixed order: new games, then discover weekly, then a
 * related-game or keep-playing notification in random order, held back by a growing wait. Each
 * sender records what it sent through savePushData, and those stored timestamps and lists decide
 * later runs.
 */
package com.brinetia.brinetia.receivers

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.reflect.TypeToken
import com.brinetia.common.game.BaseGame
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.SaveGame
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.user.UserManager

import java.util.LinkedList
import java.util.Random

object GamePlayPushReceiver {
  private const val TIME_UPDATED_KEY: String = "time_updated"
  private const val TIME_TO_SEND_KEY: String = "time_to_send"
  private const val RECOMMENDED_GAMES_KEY: String = "recommended_games"
  private const val KEEP_PLAYING_KEY: String = "keep_playing_games"
  private const val PUSH_DISCOVER_TIME_KEY: String = "push_discover_time"
  private const val PUSH_NEW_GAME_TIME_KEY: String = "push_new_game_time"
  /**
   * Durations are in milliseconds, for example ONE_DAY = 86,400,000.
   */
  private const val THREE_DAYS: Long = 1000 * 60 * 60 * 24 * 3L
  private const val ONE_DAY: Long = 1000 * 60 * 60 * 24L
  private const val TWELVE_HOURS: Long = 1000 * 60 * 60 * 12L
  /**
   * This is the count of possible start hours: Random.nextInt(6) + 12 gives a start hour from 12
   * through 17.
   */
  private const val EARLIEST_SPAN: Int = 6
  private const val EARLIEST_NOTIFICATION: Int = 12
  private const val LATEST_NOTIFICATION: Int = 20
  /**
   * Only related-game and keep-playing pushes raise this count (the else branch of savePushData),
   * and the count sets the wait between those pushes.
   */
  private const val TOTAL_PUSH_KEY: String = "total_push_key"

  /**
   * These three keys hold the type, package number and time of the most recent push. savePushData
   * writes them.
   */
  const val PUSH_TYPE_KEY: String = "push_type"
  const val PUSH_PID_KEY: String = "push_pid"
  const val PUSH_TIME_KEY: String = "push_time"

  /**
   * The callback in onReceive refills these lists on every fetch. tryNewGameNotification and
   * keepPlayingNotification read keepPlaying directly, not as a parameter, so they only see data
   * once the callback has filled it.
   */
  private var mixlist: ArrayList<Game> = arrayListOf()
  private var keepPlaying: ArrayList<Game> = arrayListOf()
  private var discoverWeekly: ArrayList<Game> = arrayListOf()

  // Sends a game notification when one is due
  fun onReceive(context: Context?) {
    if (context == null) {
      return
    }

    // Dont send notification if the user is in the Brinetia app
    if (TimeHelper.getCurrentApp(context) == context.packageName) {
      return
    }

    // Dont run notifications if there is no logged in user
    if (UserManager.localUser() == null) {
      return
    }

    val lastUpdateTime: Long = PrefUtils.getLong(TIME_UPDATED_KEY)
    val timeDiff: Long = System.currentTimeMillis() - lastUpdateTime

    // earliest hour of the day to send at when none is stored
    val earliestSpan: Int = EARLIEST_NOTIFICATION

    // Because TIME_UPDATED_KEY is rewritten here, the start hour is picked again at most once
    // every 12 hours and stays fixed in between.
    if (timeDiff > TWELVE_HOURS) {
      // if it's been longer than 12 hours, pick a new random earliest hour from 12 to 17
      val rand: Random = Random()
      val randomSpan: Int = rand.nextInt(EARLIEST_SPAN) + 12
      PrefUtils.saveToPrefs(TIME_UPDATED_KEY, "${System.currentTimeMillis()}")
      PrefUtils.saveToPrefs(TIME_TO_SEND_KEY, randomSpan.toString())
    }

    // A stored value of 0 falls back to 12, so the window is then 12 to 20.
    val storedTime: Int = PrefUtils.getInt(TIME_TO_SEND_KEY)
    val earliestNotification: Int = if (storedTime != 0) {
      storedTime
    } else {
      earliestSpan
    }

    // Do nothing if it is the middle of night
    if (!TimeHelper.nowBetweenTimes(earliestNotification, LATEST_NOTIFICATION)) {
      return
    }

    // The game work runs later in this callback, using the captured context. Every early return
    // from here on ends the run without a push.
    GameManager.getInstance().fetchGamesBackground(object : BrinetiaCallback(context, true) {
      public override fun onSuccess(gameObjects: ArrayList<*>) {
        val games: ArrayList<Game> = ArrayList(gameObjects.size)

        for (game: Any? in gameObjects) {
          games.add(game as Game)
        }

        mixlist = arrayListOf()
        keepPlaying = arrayListOf()
        discoverWeekly = arrayListOf()

        // The checks run in order, so an installed game goes to keepPlaying even if it is also
        // marked as a discover game.
        for (game: BaseGame in games) {
          if (game.isInstall) {
            keepPlaying.add(game as Game)
          } else if (game.isDiscover) {
            discoverWeekly.add(game as Game)
          } else {
            mixlist.add(game as Game)
          }
        }

        // show new game notification if needed
        if (newGameNotification(context, mixlist)) {
          return
        }

        // show discover weekly notification if needed
        if (discoverWeeklyNotification(context, discoverWeekly)) {
          return
        }

        val lastPushSent: Long = PrefUtils.getLong(PUSH_TIME_KEY)

        // The first run with no recorded push only stores the current time and sends nothing, so
        // the wait below counts from that moment.
        if (lastPushSent == 0.toLong()) {
          PrefUtils.saveToPrefs(PUSH_TIME_KEY, "${System.currentTimeMillis()}")
          return
        }

        var totalPushes: Int = PrefUtils.getInt(TOTAL_PUSH_KEY)

        // The wait doubles with each counted push: a stored total of 0, 1 or 2 gives 2, 4 or 8
        // days, and 3 or more gives 16 days. The incremented totalPushes stays local and is not
        // saved. PUSH_TIME_KEY is rewritten by every savePushData call, so new-game and discover
        // pushes also restart this wait.
        val waitPerGame: Long = if (totalPushes >= 3) {
          (16 * ONE_DAY)
        } else {
          totalPushes++
          val numGame: Int = totalPushes

          val twoTotheX: Double = Math.pow(2.0, numGame.toDouble())
          (twoTotheX * ONE_DAY).toLong()
        }

        // do nothing if not enough wait since the last push
        if (System.currentTimeMillis() - lastPushSent < waitPerGame) {
          return
        }

        // 2 different types of notifications
        val whichNotif: IntArray = IntArray(2) { index -> index }

        shuffleArray(whichNotif)

        var notificationSent: Boolean = false

        for (i: Int in 0..1) {
          if (notificationSent) {
            break
          }

          notificationSent = showNotification(context, mixlist, whichNotif[i])
        }
      }
    })
  }

  /**
   * A value of 0 selects the related-game notification, and any other value selects keep playing.
   */
  private fun showNotification(context: Context, mixlist: ArrayList<Game>, whichNotif: Int): Boolean {
    return if (whichNotif == 0) {
      // new game notif

      tryNewGameNotification(context, mixlist)
    } else {
      // keep playing notification
      keepPlayingNotification(context)
    }
  }

  /**
   * This pairs a played game with an uninstalled game of the same category that was never
   * recommended before. It returns true only when a notification was sent.
   */
  private fun tryNewGameNotification(context: Context, mixlist: ArrayList<Game>): Boolean {
    val recommendedGames: MutableList<String> = PrefUtils.getStringList(RECOMMENDED_GAMES_KEY)

    var maxLevel: Int = -1

    var gameToRecommend: BaseGame? = null
    var playedGameToRelate: BaseGame? = null

    // A played game qualifies only if its fpts is set and at least three days old and its
    // gameLevel is 4 or higher.
    for (potentialPlayedGame: BaseGame in keepPlaying) {
      if (potentialPlayedGame.fpts == 0.toLong()) {
        continue
      }

      val oneDay: Long = System.currentTimeMillis() - potentialPlayedGame.fpts

      if (oneDay < THREE_DAYS) {
        continue
      }

      if (potentialPlayedGame.gameLevel < 4) {
        continue
      }

      for (notInstalledGame: BaseGame in mixlist) {
        if (notInstalledGame.isInstall) {
          continue
        }

        if (recommendedGames.contains(notInstalledGame.packageNumber)) {
          continue
        }

        if (notInstalledGame.category != potentialPlayedGame.category) {
          continue
        }

        // The first match is kept and is replaced only when a played game has a strictly higher
        // level. For example, played games at levels 5 and 7 give the first match of the level-7
        // game. Later matches for the same played game never replace it.
        if (gameToRecommend == null) {
          gameToRecommend = notInstalledGame
          playedGameToRelate = potentialPlayedGame
          maxLevel = potentialPlayedGame.gameLevel
        } else if (potentialPlayedGame.gameLevel > maxLevel) {
          gameToRecommend = notInstalledGame
          playedGameToRelate = potentialPlayedGame
          maxLevel = potentialPlayedGame.gameLevel
        }
      }
    }

    return if (gameToRecommend == null || playedGameToRelate == null) {
      false
    } else {
      val title: String = StringHelper.insertString(
        context.getString(R.string.relevant_game_title),
        StringHelper.chopTitle(gameToRecommend.title)
      )

      val body: String = StringHelper.insertStrings(
        context.getString(R.string.relevant_game_body),
        listOf(
          StringHelper.chopTitle(gameToRecommend.title),
          StringHelper.chopTitle(playedGameToRelate.title)
        )
      )

      val bundle: Bundle? = NotificationSender.getPushBundle(gameToRecommend.packageNumber, "related_game")

      val intent: Intent = Intent(context, MainActivity::class.java)
        .putExtra("pid", gameToRecommend.packageNumber)
        .putExtra("oid", gameToRecommend.offerId)
        .putExtra("nid", gameToRecommend.networkId)

      val notificationSender: NotificationSender = NotificationSender()

      notificationSender.sendBrinetiaNotification(
        context,
        title,
        body,
        intent,
        bundle
      )

      // The package is stored so that this game is never recommended again.
      recommendedGames.add(gameToRecommend.packageNumber)

      PrefUtils.saveList(RECOMMENDED_GAMES_KEY, recommendedGames)

      // The type "related_game" falls into the else branch of savePushData, which raises
      // TOTAL_PUSH_KEY.
      savePushData(context, gameToRecommend.packageNumber, "related_game")

      true
    }
  }

  /**
   * This is a Fisher–Yates shuffle in place: each position from the end is swapped with a random
   * index between 0 and itself.
   */
  private fun shuffleArray(array: IntArray) {
    val rand: Random = Random()

    var i: Int = array.size - 1

    while (i > 0) {
      val index: Int = rand.nextInt(i + 1)
      // Simple swap
      val a: Int = array[index]
      array[index] = array[i]
      array[i] = a
      --i
    }
  }

  // Notifies users of newly updated games
  // Either one game or multiple games
  private fun newGameNotification(context: Context, newGameList: ArrayList<Game>): Boolean {
    val prevAvailGames: Long = PrefUtils.getLong(PUSH_NEW_GAME_TIME_KEY)
    val earliestPushTime: Long = 1000 * 60 * 60 * 12L

    // This sends at most once every 12 hours, measured from the last new-game push stored by
    // savePushData.
    if (System.currentTimeMillis() - prevAvailGames < earliestPushTime) {
      return false
    }

    val oldAvailGames: LinkedList<SaveGame> = PrefUtils.getGenericList(
      "all_games_key",
      object : TypeToken<LinkedList<SaveGame>>() {}
    )
    val allGames: LinkedList<SaveGame> = LinkedList<SaveGame>()

    // All games that were added
    val newGamesAdded: LinkedList<BaseGame> = LinkedList<BaseGame>()

    // check if a game was updated
    for (game: BaseGame in newGameList) {
      // Games are matched by package number against the list saved on earlier pushes. Only unseen
      // games count as new.
      if (SaveGame.contains(oldAvailGames, game.packageNumber)) {
        continue
      }

      allGames.add(SaveGame(game.packageNumber))
      newGamesAdded.add(game)
    }

    // Returning true makes onReceive end the run as if something was sent. Nothing is saved in
    // this case.
    if (oldAvailGames.isEmpty()) {
      // do nothing if it is the first time
      return true
    }

    // if they have no new games dont do anything
    if (allGames.isEmpty()) {
      return false
    }

    val gameToPlay: BaseGame? = newGamesAdded.getOrNull(0)
    var msg: String = ""
    var title: String = ""

    return if (gameToPlay != null) {
      var bundle: Bundle? = null
      var intent: Intent? = null

      // With one new game, the title and body name it and a tap opens that game. With more than
      // one, the tap opens MainActivity with page_extra 0.
      if (allGames.size == 1) {
        title = context.getString(R.string.single_game_title)
        msg = StringHelper.insertString(
          context.getString(R.string.single_game_body),
          StringHelper.chopTitle(gameToPlay.title)
        )
        bundle = NotificationSender.getPushBundle(gameToPlay.packageNumber, "single_game")

        intent = Intent(context, MainActivity::class.java)
          .putExtra("pid", gameToPlay.packageNumber)
          .putExtra("oid", gameToPlay.offerId)
          .putExtra("nid", gameToPlay.networkId)
      } else {
        title = context.getString(R.string.multiple_games_title)

        bundle = NotificationSender.getPushBundle(gameToPlay.packageNumber, "multiple_games")

        intent = Intent(context, MainActivity::class.java)
          .putExtra("page_extra", 0)

        // Two new games use a fixed body. More than two name the first one plus the count of the
        // rest, so 4 new games give its title and "3".
        msg = if (allGames.size == 2) {
          context.getString(R.string.multiple_games_body_2)
        } else {
          val bodyArgs: MutableList<String> = mutableListOf(
            StringHelper.chopTitle(gameToPlay.title),
            "${allGames.size - 1}"
          )
          StringHelper.insertStrings(context.getString(R.string.multiple_games_body), bodyArgs)
        }
      }

      val notificationSender: NotificationSender = NotificationSender()

      notificationSender.sendBrinetiaNotification(
        context,
        title,
        msg,
        intent,
        bundle
      )

      savePushData(context, gameToPlay.packageNumber, if (allGames.size == 1) "single_game" else "multiple_games")

      // The new package numbers are appended and saved, so they are not announced again.
      oldAvailGames.addAll(allGames)
      PrefUtils.saveList("all_games_key", oldAvailGames)

      true
    } else {
      false
    }
  }

  /**
   * This picks a recently played, unfinished game to return to. It returns true only when a
   * notification was sent.
   */
  private fun keepPlayingNotification(context: Context): Boolean {
    if (UserManager.localUser() == null) {
      return false
    }

    val notifiedGames: MutableList<String> = PrefUtils.getStringList(KEEP_PLAYING_KEY)

    var max: BaseGame? = null

    for (playedGame: Game in keepPlaying) {
      // A game is skipped if it was never played (lpl is 0) or if it is at level 8 or higher.
      if (playedGame.lpl == 0.toLong() || playedGame.gameLevel >= 8) {
        continue
      }

      val gameValue: Long = playedGame.gameValue

      // A game is skipped when its value for the level is more than twice gameValue. For example,
      // a gameValue of 100 with a level value of 250 is skipped.
      if (playedGame.getGameValueForLevel() > gameValue * 2) {
        continue
      }

      val oneDay: Long = System.currentTimeMillis() - playedGame.lpl

      // A game played less than a day ago is skipped.
      if (oneDay < (ONE_DAY)) {
        continue
      }

      if (notifiedGames.contains(playedGame.packageNumber)) {
        continue
      }

      // Among the remaining games, the one with the largest lpl wins, meaning the most recently
      // played game that was played at least a day ago.
      if (max == null) {
        max = playedGame
      } else {
        if (playedGame.lpl > max.lpl) {
          max = playedGame
        }
      }
    }

    return if (max == null) {
      false
    } else {
      // The body mentions the next level, so a game at level 3 produces "4".
      val nextGameLevel: String = "${max.gameLevel + 1}"
      val title: String = StringHelper.chopTitle(max.title)

      val body: String = StringHelper.insertStrings(
        StringInterpolator.getString(context, R.string.keep_playing_body),
        listOf(nextGameLevel, title)
      )

      val bundle: Bundle? = NotificationSender.getPushBundle(max.packageNumber, "keep_playing")

      val intent: Intent = Intent(context, MainActivity::class.java)
        .putExtra("pid", max.packageNumber)
        .putExtra("oid", max.offerId)
        .putExtra("nid", max.networkId)

      val notificationSender: NotificationSender = NotificationSender()

      notificationSender.sendBrinetiaNotification(
        context,
        title,
        body,
        intent,
        bundle
      )

      notifiedGames.add(max.packageNumber)
      PrefUtils.saveList(KEEP_PLAYING_KEY, notifiedGames)

      savePushData(context, max.packageNumber, "keep_playing")

      true
    }
  }

  /**
   * This runs at most once every 6 days. It returns true only when a notification was sent.
   */
  private fun discoverWeeklyNotification(context: Context, dwList: ArrayList<Game>): Boolean {
    val prevTime: Long = PrefUtils.getLong(PUSH_DISCOVER_TIME_KEY)

    if (System.currentTimeMillis() - prevTime < (6 * ONE_DAY)) {
      return false
    }

    val oldList: LinkedList<SaveGame> = PrefUtils.getGenericList("dw_games_key", object : TypeToken<LinkedList<SaveGame>>() {})
    val dwSentList: LinkedList<SaveGame> = LinkedList<SaveGame>()

    for (game: BaseGame in dwList) {
      // If any current discover game was already in the last sent set, the whole push is skipped,
      // so the same set is never announced twice.
      if (SaveGame.contains(oldList, game.packageNumber)) {
        return false
      }

      dwSentList.add(SaveGame(game.packageNumber))
    }

    // if dw is empty
    if (dwSentList.isEmpty()) {
      return false
    }

    // build notification
    val title: String = context.getString(R.string.discover_weekly_title)

    // if this is the first discover weekly push, use a different body
    val body: String = if (prevTime == 0.toLong()) {
      context.getString(R.string.first_discover_push)
    } else {
      context.getString(R.string.other_discover_pushes)
    }

    val bundle: Bundle? = Bundle().apply {
      putString("TYPE", "discover_weekly")
    }

    val intent: Intent = Intent(context, MainActivity::class.java)

    val notificationSender: NotificationSender = NotificationSender()

    notificationSender.sendBrinetiaNotification(
      context,
      title,
      body,
      intent,
      bundle
    )

    savePushData(context, null, "discover_weekly")

    // The saved set replaces the old one, so the next push needs a completely new set.
    PrefUtils.saveList("dw_games_key", dwSentList)

    return true
  }

  /**
   * This records a sent push. The per-type timestamps it writes gate the new-game and discover
   * senders, and the else branch counts the pushes that feed the wait in onReceive.
   */
  private fun savePushData(context: Context?, pid: String?, type: String?) {
    if (context == null || type == null) {
      return
    }

    // A null pid, as with discover weekly, leaves the previously stored PUSH_PID_KEY in place.
    pid?.let { id: String ->
      PrefUtils.saveToPrefs(PUSH_PID_KEY, id)
    }
    PrefUtils.saveToPrefs(PUSH_TYPE_KEY, type)
    PrefUtils.saveToPrefs(PUSH_TIME_KEY, "${System.currentTimeMillis()}")

    when (type) {
      "multiple_games", "single_game" -> {
        PrefUtils.saveToPrefs(PUSH_NEW_GAME_TIME_KEY, "${System.currentTimeMillis()}")
      }
      "discover_weekly" -> {
        PrefUtils.saveToPrefs(PUSH_DISCOVER_TIME_KEY, "${System.currentTimeMillis()}")
      }
      else -> {
        // The count becomes totalPushes + 1, so after the third counted push the wait in onReceive
        // stays at 16 days.
        val totalPushes: Int = PrefUtils.getInt(TOTAL_PUSH_KEY)
        PrefUtils.saveToPrefs(TOTAL_PUSH_KEY, "${totalPushes + 1}")
      }
    }
  }
}
