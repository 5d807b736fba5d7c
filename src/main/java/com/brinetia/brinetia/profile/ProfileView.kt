/*
 * Fills the signed-in user's profile screen: name, play statistics, level progress, follow counts,
 * recently played games, online status and an optional loyalty ring and badge around the avatar.
 * onCreate does the one-time binding from the user read when the view was built, and sets click
 * listeners that open other activities with a slide-from-bottom transition. onResume reads the
 * user again from UserManager and refreshes the fields that can change between visits: avatar,
 * name, description, counts, follow visibility and the edit button. getGamesLabel, getGamesValue
 * and setUpEditProfile each pick one of two copies of a view by isOnlyMeUser and hide the other.
 * addFollower bumps the follower count on the main thread.
 */
package com.brinetia.brinetia.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.BonusUnitsActivity
import com.brinetia.brinetia.chat.dialogs.BannedDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatus
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.mixlist.gamelists.RecentAdapterNetflix
import com.brinetia.brinetia.more.MoreActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.stringutils.TimeStrings
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.SmoothScrollView
import com.brinetia.brinetia.views.TouchCaptureConstraintLayout
import com.brinetia.brinetia.views.pressableviews.PressableButton

import java.util.Locale

class ProfileView(context: Context, attrs: AttributeSet) :
  TouchCaptureConstraintLayout(context, attrs), MainView {

  /**
   * Read once when the view is constructed. onCreate and addFollower use this snapshot, while
   * onResume fetches a fresh user, so the two can differ after the profile changes elsewhere.
   */
  private val localUser = UserManager.localUser()
  /**
   * Assigned in onCreate and null before it, so onResume's focus change is skipped if onCreate has
   * not run.
   */
  private var sv: SmoothScrollView? = null

  override fun onCreate() {
    sv = findViewById(R.id.scroll_view)
    sv?.isVerticalScrollBarEnabled = false
    sv?.isHorizontalScrollBarEnabled = false

    val totalPlayerExperienceWord: TextView = findViewById(R.id.total_player_experience_word)
    val highestLevelReachedWord: TextView = findViewById(R.id.highest_level_reached_word)

    // With no local user, navigation is handed to AppManager and nothing below runs, so no text,
    // listener or adapter is bound. Past this check the compiler treats localUser as non-null.
    if (localUser == null) {
      AppManager.goToAppropriateScreen(context)
      return
    }

    //region this is the bonus button
    if (SearchGamesManager.usingTab()) {
      val bonusButton = findViewById<View>(R.id.bonus_button)
      bonusButton.visibility = View.VISIBLE
      bonusButton.setOnClickListener {
        Analytics.logEvent("PROFILE_BONUS_CLICK")
        // The as? cast on the transition line means a context that is not an Activity just skips
        // the animation instead of throwing.
        val intent = Intent(context, BonusUnitsActivity::class.java)
        context.startActivity(intent)
        (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
      }
    }

    val dotsButton = findViewById<View>(R.id.dots_button)
    dotsButton.setOnClickListener {
      val intent = Intent(context, MoreActivity::class.java)
      context.startActivity(intent)
      (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
    }
    //endregion

    totalPlayerExperienceWord.text = context.getString(R.string.total_player_experience)
    highestLevelReachedWord.text = StringInterpolator.getString(context, R.string.highest_game_level_reached)

    //region this is the social section
    val username: TextView = findViewById(R.id.profile_username)
    // Auto-sizes the name between 10 and 16 in steps of 1; the final 1 is the dip unit constant.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(username, 10, 16, 1, 1)
    // onResume later replaces this with the username or the guest text, so this name shows only
    // until the first resume.
    username.text = (localUser.name.uppercase(Locale.getDefault()))
    //endregion

    //region for the other section
    val totalTimePlayed: TextView = findViewById(R.id.total_time_played)
    val totalGameGXP: TextView = findViewById(R.id.total_game_experience)
    val totalGamePXP: TextView = findViewById(R.id.total_player_experience)
    val totalGamesPlayed: TextView = findViewById(R.id.total_games_played)
    val highestGameLevel: TextView = findViewById(R.id.highest_game_level_reached)
    val totalUnitsEarned: TextView = findViewById(R.id.total_units_earned)

    val levelTV: TextView = findViewById(R.id.profile_level)
    //endregion

    val totalTime = localUser.totalTime
    // totalTime is divided down from milliseconds with integer division, so leftover seconds are
    // dropped. Example: 5,430,000 gives 5430 s, 90 whole minutes, hours = 1, and minutes = 90 - 60
    // = 30.
    val hours = totalTime / 1000 / 60 / 60
    val minutes = totalTime / 1000 / 60 - 60 * hours

    totalTimePlayed.text = StringHelper.insertStrings(
      context.getString(R.string.time_played_num),
      listOf(TimeStrings.intToString(hours.toInt()), minutes.toString())
    )

    totalGameGXP.text = StringHelper.insertString(
      context.getString(R.string.game_gxp),
      TimeStrings.intToString(localUser.totalGXP)
    )


    totalGamePXP.text = StringHelper.insertString(
      context.getString(R.string.player_experience_num),
      TimeStrings.intToString(localUser.totalPXP)
    )

    // Only a count of exactly 1 takes the singular string; 0 and larger counts take the plural.
    totalGamesPlayed.text = StringHelper.insertString(
      if (localUser.totalGames == 1) context.getString(R.string.game_played_num)
      else context.getString(R.string.games_played_num),
      TimeStrings.intToString(localUser.totalGames)
    )


    highestGameLevel.text = StringHelper.insertString(
      StringInterpolator.getString(context, R.string.level_num),
      TimeStrings.intToString(localUser.highestLevel)
    )

    // A leading space is placed before the formatted units total.
    totalUnitsEarned.text = " " + TimeStrings.intToString(localUser.totalUnits)

    // Levels under 10 get one leading zero, so 7 shows as "07" while 12 stays "12".
    var levelString = localUser.playerLevel.toString()
    if (localUser.playerLevel < 10)
      levelString = "0$levelString"

    levelTV.text = levelString



    // The bar's maximum is the PXP needed for the current level and its progress is the PXP earned
    // toward it, so 300 of 1000 fills 30%.
    val profileProgress: ProgressBar = findViewById(R.id.profile_progress)
    profileProgress.max = localUser.pxpForLevel
    profileProgress.progress = localUser.pxp

    val profilePXP: TextView = findViewById(R.id.profile_pxp)
    // The required PXP is inserted first, then insertColoredString adds the current PXP in the
    // theme's accent color, so both numbers end up in the profile_pxp string.
    val formattedPXP = StringHelper.insertString(
      context.getString(R.string.profile_pxp),
      TimeStrings.intToString(localUser.pxpForLevel),
      '2'
    )
    profilePXP.text =
      StringHelper.insertColoredString(
        context,
        formattedPXP,
        TimeStrings.intToString(localUser.pxp),
        R.attr.colorAccent,
        false
      )

    val description: TextView = findViewById(R.id.profile_description)
    description.text = localUser.desc
    //endregion

    //region this is the follow sections

    val gamesValue = getGamesValue(localUser)
    gamesValue.visibility = View.VISIBLE

    val following: TextView = findViewById(R.id.following_value)
    val follower: TextView = findViewById(R.id.followers_value)

    gamesValue.text = localUser.totalGames.toString()
    // Negative follow counts are shown as 0.
    following.text = localUser.nfg.coerceAtLeast(0).toString()
    follower.text = localUser.nfr.coerceAtLeast(0).toString()
    //endregion

    //region this is the button section
    findViewById<View>(R.id.buttonContainer).visibility = View.GONE
    setUpEditProfile(localUser)
    //endregion

    val followingClick: View = findViewById(R.id.following_click)
    val followerClick: View = findViewById(R.id.follower_click)

    followingClick.setOnClickListener {
      Analytics.logEvent("PROFILE_SELF_CLICK_FOLLOWING")
      // The extras pick the list title, its empty-state image, the following list (isFollowing
      // true) and the user whose list is shown. The !! cannot throw because localUser is a val
      // already checked non-null above.
      val intent = Intent(context, UserListActivity::class.java)
        .putExtra("title", resources.getString(R.string.following_list_title))
        .putExtra("follow_image", R.drawable.no_following_bear)
        .putExtra("isFollowing", true)
        .putExtra("uid", localUser!!.uid)
      context.startActivity(intent)

      (it.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
    }

    followerClick.setOnClickListener {
      Analytics.logEvent("PROFILE_SELF_CLICK_FOLLOWERS")
      val intent = Intent(context, UserListActivity::class.java)
      intent.putExtra("title", resources.getString(R.string.followers_list_title))
      intent.putExtra("follow_image", R.drawable.no_followers_bear)
      intent.putExtra("isFollowing", false)
      intent.putExtra("uid", localUser!!.uid)
      context.startActivity(intent)
      (it.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
    }

    // Only-me users get no tap targets for the following and follower lists.
    val onlyMeUser = localUser!!.isOnlyMeUser()
    if (onlyMeUser) {
      followingClick.visibility = View.GONE
      followerClick.visibility = View.GONE
    }

    // An empty list of active installs hides the whole recently played section.
    val games = GameManager.getInstance().getActiveInstalls(true)

    val recentlyPlayed = findViewById<View>(R.id.recently_played_section)
    if(games.size == 0) {
      recentlyPlayed.visibility = View.GONE
    } else {
      val rv = findViewById<RecyclerView>(R.id.recently_played)
      recentlyPlayed.visibility = View.VISIBLE
      rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
      // The "game_lists" feature flag chooses RecentAdapterNetflix over RecentlyPlayedAdapter;
      // both get the same list in a horizontal row.
      val adapter = if (FeatureManager.checkEnabled("game_lists")) {
        RecentAdapterNetflix(games)
      } else {
        RecentlyPlayedAdapter(games)
      }
      rv.adapter = adapter
    }

    val statusText = findViewById<TextView>(R.id.online_status_text)
    val sameGame = findViewById<TextView>(R.id.online_status_game)
    // The last played game name is shown as is, or as an empty string when null.
    val currentGame = localUser?.lpgn

    val text: String
    sameGame.text = currentGame ?: ""
    // Anonymous users always get the anonymous status, even when a game name is present; otherwise
    // an empty or missing game means online and any other value means playing.
    text = when {
      localUser.anon -> context.getString(R.string.online_state_anonymous)
      currentGame.isNullOrEmpty() -> context.getString(R.string.online)
      else -> context.getString(R.string.playing)
    }
    statusText.text = text

    // The description takes up space only when it has text.
    if (!localUser.desc.isNullOrEmpty()) {
      description.visibility = View.VISIBLE
    } else {
      description.visibility = View.GONE
    }

    // Loyalty decoration is fetched asynchronously and only when the "loyalty_status" flag is on.
    if (FeatureManager.checkEnabled("loyalty_status")) {
      setUpLoyaltyAvatarFrame()
    }
  }

  /**
   * Runs on each return to the screen and rebinds only the fields that can change; statistics,
   * level and recent games keep their onCreate values.
   */
  override fun onResume() {
    val localUser = UserManager.localUser()
    if (localUser == null) {
      AppManager.goToAppropriateScreen(context)
      return
    }

    // The avatar is loaded from its URL on every resume, so a changed picture appears after
    // editing.
    ImageHelper.displayImageFromUrl(localUser.avatarUrl, findViewById<ImageView>(R.id.profile_image))



    val username = findViewById<TextView>(R.id.profile_username)
    val description = findViewById<TextView>(R.id.profile_description)

    // Guests see the guest label in place of a username.
    username.text = if (localUser.isGuest) {
      context.getString(R.string.guest_caps)
    } else {
      localUser.username.uppercase(Locale.getDefault())
    }
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(username, 10, 16, 1, 1)
    description.text = localUser.desc

    if (!localUser.desc.isNullOrEmpty()) {
      description.visibility = View.VISIBLE
    } else {
      description.visibility = View.GONE
    }

    val gamesValue = getGamesValue(localUser)
    val following = findViewById<TextView>(R.id.following_value)
    val followerCount = findViewById<TextView>(R.id.followers_value)

    // Also sets the singular or plural games label text from totalGames.
    val gamesLabel = getGamesLabel(localUser)
    gamesLabel.visibility = View.VISIBLE
    val followingLabel = findViewById<TextView>(R.id.following_label)
    val followerLabel = findViewById<TextView>(R.id.followers_label)

    // INVISIBLE keeps the follow counts' layout space, so neighbouring views do not shift for
    // only-me users.
    if (localUser.isOnlyMeUser()) {
      following.visibility = View.INVISIBLE
      followerCount.visibility = View.INVISIBLE
      followingLabel.visibility = View.INVISIBLE
      followerLabel.visibility = View.INVISIBLE
    } else {
      following.visibility = View.VISIBLE
      followerCount.visibility = View.VISIBLE
      followingLabel.visibility = View.VISIBLE
      followerLabel.visibility = View.VISIBLE
    }
    gamesValue.text = localUser.totalGames.toString()
    following.text = localUser.nfg.coerceAtLeast(0).toString()
    followerCount.text = localUser.nfr.coerceAtLeast(0).toString()

    // setUpEditProfile runs again here and replaces the click listener set during onCreate.
    sv?.isFocusable = true
    setUpEditProfile(localUser)
  }

  /**
   *   There are two versions of the view:
   *   1. replays_label_only_me
   *   2. replays_label
   *
   *   Based on whether the user is an only me user, hide whichever view is irrelevant and show the
   *   other
   */
  private fun getGamesLabel(localUser: User?): TextView {
    val gamesLabel: TextView
    val irrelevantGamesLabel: TextView

    if (localUser?.isOnlyMeUser() == true) {
      gamesLabel = findViewById(R.id.replays_label_only_me)
      irrelevantGamesLabel = findViewById(R.id.replays_label)
    } else {
      gamesLabel = findViewById(R.id.replays_label)
      irrelevantGamesLabel = findViewById(R.id.replays_label_only_me)
    }
    // Callers must pass a non-null user; a null one is treated as not only-me above but throws at
    // this !!.
    gamesLabel.text = context.getString(
      if (localUser!!.totalGames == 1)
        R.string.game
      else R.string.games
    )
    gamesLabel.visibility = View.VISIBLE
    irrelevantGamesLabel.visibility = View.INVISIBLE

    return gamesLabel
  }

  /**
   * Similar to [getGamesLabel].
   */
  private fun getGamesValue(localUser: User?): TextView {
    // Unlike getGamesLabel, this sets no text; each caller writes totalGames into the returned
    // view.
    val gamesValue: TextView
    val irrelevantGamesValue: TextView

    if (localUser?.isOnlyMeUser() == true) {
      gamesValue = findViewById(R.id.replays_value_only_me)
      irrelevantGamesValue = findViewById(R.id.replays_value)
    } else {
      gamesValue = findViewById(R.id.replays_value)
      irrelevantGamesValue = findViewById(R.id.replays_value_only_me)
    }
    gamesValue.visibility = View.VISIBLE
    irrelevantGamesValue.visibility = View.INVISIBLE


    return gamesValue
  }

  /**
   *   There are two versions of the view:
   *   1. edit_profile_button
   *   2. edit_profile_button_only_me
   *
   *   Based on whether the user is an only me user, hide whichever view is irrelevant and show the
   *   other
   */
  private fun setUpEditProfile(localUser: User?) {
    // Called from both onCreate and onResume, so the chosen button's listener is set again each
    // time.
    val editProfileButton: PressableButton
    val irrelevantEditProfileButton: ViewGroup

    if (localUser?.isOnlyMeUser() == true) {
      editProfileButton = findViewById(R.id.edit_profile_button_only_me)
      irrelevantEditProfileButton = findViewById(R.id.edit_profile_button)
    } else {
      editProfileButton = findViewById(R.id.edit_profile_button)
      irrelevantEditProfileButton = findViewById(R.id.edit_profile_button_only_me)
    }
    editProfileButton.visibility = View.VISIBLE
    irrelevantEditProfileButton.visibility = View.INVISIBLE

    editProfileButton.setSpinnerSize(15)
    editProfileButton.setOnClickListener {
      Analytics.logEvent("PROFILE_CLICK_EDIT_BUTTON")
      // A ban is checked first; when the dialog is shown, the click ends there and the signup wall
      // is never reached.
      if (BannedDialog.shouldShow(context, true, false)) {
        BannedDialog.showProfileBan(context)
        return@setOnClickListener
      }

      // The edit screen is opened only from the callback given to promptSignupWall, tagged
      // GUEST_CONVERT_PROFILE.
      UserManager.promptSignupWall(it.context, "GUEST_CONVERT_PROFILE") {
        val editIntent = Intent(context, EditProfile::class.java)
        context.startActivity(editIntent)
        (it.context as? Activity)
          ?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
      }
    }
  }

  /**
   * if the user has a loyalty status, then display their rank!
   */
  private fun setUpLoyaltyAvatarFrame() {
    // Only "silver", "gold" and "platinum" change anything; a null status or any other value
    // returns early and leaves the frame and badge as the layout sets them. The second argument is
    // passed as null.
    LoyaltyStatusManager.getLoyaltyStatus(context, onSuccess@{ loyaltyStatus: LoyaltyStatus? ->
      if (loyaltyStatus == null
        || (
                loyaltyStatus.currentStatus != "silver"
                        && loyaltyStatus.currentStatus != "gold"
                        && loyaltyStatus.currentStatus != "platinum")
      ) return@onSuccess

      // Despite the names, these hold the Drawables themselves, chosen by the when below; for
      // "gold" both get the gold ring and badge.
      var ringId: Drawable? = null
      var badgeId: Drawable? = null

      val ringImageView = findViewById<ImageView>(R.id.avatar_frame)
      val badgeImageView = findViewById<ImageView>(R.id.avatar_badge)

      when (loyaltyStatus.currentStatus) {
        "silver" -> {
          ringId = context.createDrawable(R.drawable.avatar_loyalty_silver_ring)
          badgeId = context.createDrawable(R.drawable.avatar_loyalty_silver_badge)
        }
        "gold" -> {
          ringId = context.createDrawable(R.drawable.avatar_loyalty_gold_ring)
          badgeId = context.createDrawable(R.drawable.avatar_loyalty_gold_badge)
        }
        "platinum" -> {
          ringId = context.createDrawable(R.drawable.avatar_loyalty_platinum_ring)
          badgeId = context.createDrawable(R.drawable.avatar_loyalty_platinum_badge)
        }
      }
      ringImageView.setImageDrawable(ringId)
      badgeImageView.setImageDrawable(badgeId)
      ringImageView.visibility = View.VISIBLE
      badgeImageView.visibility = View.VISIBLE
    }, null)
  }

  /**
   * Posts to the main looper so it can be called from any thread. It adds one to the snapshot
   * user's follower count (4 becomes 5) and rewrites followers_value, showing 0 when there is no
   * user.
   */
  fun addFollower() {
    Handler(Looper.getMainLooper()).post {
      localUser?.let {
        it.nfr = (localUser?.nfr ?: 0) + 1
      }
      findViewById<TextView>(R.id.followers_value).text =
        (localUser?.nfr?.coerceAtLeast(0) ?: 0).toString()
    }
  }

}
