/*
 * Binds one Game into a Keep Playing card: a progress bar, a play button, a chat or info button,
 * the level text with an optional countdown, and a background image. onBind runs the setup steps
 * in a fixed order and chooses the chat button only when there are unseen messages and no valid
 * campaign. Each button's touch listener forwards its events to the card, so the card's own press
 * handling fires the action installed for the button that was released. unlockTimer is the one
 * piece of shared state: it is cancelled and replaced on every bind and cleared by cancelTimer.
 */
package com.brinetia.brinetia.mixlist.horizontalgametiles

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.profile.create.OverlayActivity
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.timeplay.launchGame
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

//The viewholder for the Keep Playing tile.
class KeepPlayingHolder(
    val view: View
): SimpleViewHolder<Game>(view), OldHorizontalViewHolder, Timer {

    companion object{
        /**
         * Aspect ratio passed to ImageHelper.insertBestFit when the background is picked from
         * imgList.
         */
        const private val KEEP_PLAYING_RATIO = 3F
    }

    private val card:ShrinkableConstraintLayout = view.findViewById(R.id.keep_playing_card)
    private val progressBar:ProgressBar = view.findViewById(R.id.keep_playing_progress)
    private val playGame:View = view.findViewById(R.id.keep_playing_play_button)
    private val info:View = view.findViewById(R.id.keep_playing_info_button)
    private val gameImageView:ImageView = view.findViewById(R.id.keep_playing_background)
    private val titleView: TextView = view.findViewById(R.id.keep_playing_name)
    private val levelView:TextView = view.findViewById(R.id.keep_playing_level)
    /**
     * Captured once at construction, so a size shrunk by the campaign countdown can be restored on
     * a later bind or when that countdown finishes.
     */
    private val levelTextSize = levelView.textSize
    private val chatButton:ImageView = view.findViewById(R.id.chat_bubble)
    private val chatButtonDot:ImageView = view.findViewById(R.id.chat_bubble_dot)
    private val infoImage:TextView = view.findViewById(R.id.keep_playing_info)
    private val lightningImage:ImageView = view.findViewById(R.id.lightning_boost)
    /**
     * The countdown currently writing into levelView, or null when the level text is static.
     */
    private var unlockTimer: CountDownTimer? = null

    init {
        view.findViewById<TextView>(R.id.keep_playing_play_game).text = view.context.getString(R.string.play_game)
    }

    /**
     * Sets up the chat button.
     * @param game: The game of whom the chat button corresponds of.
     */
    private fun setUpChatButton(game: Game){
        infoImage.visibility = View.GONE
        lightningImage.visibility = View.GONE
        chatButton.visibility = View.VISIBLE
        chatButtonDot.visibility = View.VISIBLE
        // On ACTION_UP this installs a one-time click listener on the card; any other action
        // clears it. The event is then passed to the card's onTouchEvent, and returning true
        // consumes it, so the action runs through the card's click.
        info.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                info.performClick()

                card.setOnClickListener(OneTimeClickListener{
                    val bundle = Bundle()
                    bundle.putString("PID", game.packageNumber)
                    Analytics.logEvent("KEEP_PLAYING_CHAT", bundle)
                    GameDetails.startActivity(it.context, game, GameDetails.CHAT_PAGE)
                    // Marks the messages as seen, so on the next bind latestMessage > userLastSaw
                    // is false and the info button is shown instead.
                    game.userLastSaw = System.currentTimeMillis()
                    GameManager.getInstance().updateKeepPlayingList(game, false)
                    // The dot is hidden after a 3000 ms delay rather than at once.
                    chatButtonDot.postDelayed(object:Runnable{
                        override fun run() {
                            chatButtonDot.visibility = View.GONE
                        }
                    }, 3000)
                    // Replaces the default transition with a fade-in, but only when the context is
                    // an Activity.
                    if(v.context is Activity) {(v.context as Activity).overridePendingTransition(R.anim.fadein, R.anim.nothing)}
                })
            }
            else{
                card.setOnClickListener(null)
            }
            card.onTouchEvent(event)
            true
        }

    }

    /**
     * Sets up the game image. Zooms into the best part of the image.
     * @param game: The game of whom the image corresponds of.
     */
    private fun setUpImage(game: Game){
        // Cleared first, so a recycled tile does not keep the previous game's image when this game
        // has neither mixHigh nor any imgList entries.
        gameImageView.setImageDrawable(null)
        // mixHigh is used when it is non-null and non-empty; otherwise the best fit from a
        // non-empty imgList is used.
        if((game.mixHigh ?: "") != ""){
            ImageHelper.displayImageFromUrl(game.mixHigh, gameImageView)
        }
        else if(game.imgList != null){
            if(game.imgList.isNotEmpty()){
                ImageHelper.insertBestFit(gameImageView, game.imgList, KEEP_PLAYING_RATIO, 1)
            }
        }
    }

    /**
     * Sets up the info button, shown as the lightning image when the game has an active campaign.
     * @param game: The game of whom the info button corresponds of.
     */
    private fun setUpInfoButton(game: Game){
        //If the game in Keep Playing is the one being followed by a campaign, the info image is changed to the lightning image.
        infoImage.visibility = if (game.campaign?.isValid() == true) View.GONE else View.VISIBLE
        // With a valid campaign, the lightning image replaces the info image. The chat views are
        // hidden because this path and setUpChatButton are exclusive.
        lightningImage.visibility = if (game.campaign?.isValid() == true) View.VISIBLE else View.GONE
        chatButton.visibility = View.GONE
        chatButtonDot.visibility = View.GONE
        // Uses the same touch-forwarding pattern as the chat button, but opens the details page
        // instead of the chat page.
        info.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                info.performClick()
                card.setOnClickListener(OneTimeClickListener {
                    val bundle = Bundle()
                    bundle.putString("PID", game.packageNumber)
                    Analytics.logEvent("KEEP_PLAYING_CHAT", bundle)
                    GameDetails.startActivity(v.context, game, GameDetails.DETAILS_PAGE)
                })
            }
            else{
                card.setOnClickListener(null)
            }
            card.onTouchEvent(event)
            true
        }

    }

    /**
     * Sets up the play button.
     * @param context: The context that this class understands.
     * @param game: The game of whom the play button corresponds of.
     */
    private fun setUpPlayButton(context: Context, game: Game){

        //Play button on click:
        card.setRemoveImageOnCancel(true)
        // Releasing the button leads to one of three outcomes: the permissions sheet, the usage
        // dialog, or launching the game.
        playGame.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                card.setOnClickListener(OneTimeClickListener{
                    if(PermissionsManager.shouldShowPermissionsSheet(v.context)){
                        (v.context as? MainActivity)?.showPermissionsSheet(game)
                        return@OneTimeClickListener
                    }
                    // && binds tighter than ||. The usage dialog therefore shows when usage access
                    // is missing, or when overlay is missing and
                    // OverlayActivity.shouldRequestCombinedPermission() is true. With usage
                    // allowed and overlay missing but no combined request, the game launches.
                    if(!PermissionsManager.isUsageAccessAllowed(v.context) || !PermissionsManager.isOverlayAllowed(v.context) && OverlayActivity.shouldRequestCombinedPermission()){
                        (v.context as? MainActivity)?.showUsageDialog()
                    }
                    else{
                        val bundle = Bundle()
                        bundle.putString("PID", game.packageNumber)
                        Analytics.logEvent("KEEP_PLAYING_LAUNCH", bundle)
                        // The launch time is written to the copy held in the keep-playing list,
                        // not to the bound item. If the game is not in that list, the update is
                        // skipped and the launch still happens.
                        val updatedGame = GameManager.getInstance().getKeepPlayingGame(game.packageNumber)
                        if (updatedGame != null) {
                            updatedGame.lpl = System.currentTimeMillis()
                            GameManager.getInstance().updateKeepPlayingList(updatedGame, true)
                        }
                        launchGame(v.context, game.packageNumber)
                    }
                })
            }
            else{
                card.setOnClickListener(null)
            }
            card.onTouchEvent(event)
            true
        }

    }

    /**
     * Sets up the progress bar.
     * @param game: The game of whom the progress bar corresponds of.
     */
    private fun setUpProgressBar(game: Game){
        // toInt truncates. For example, gameValueForLevel 250.7 and gameValue 120.9 give max 250
        // and progress 120.
        progressBar.max = game.gameValueForLevel.toInt()
        progressBar.progress = game.gameValue.toInt()
    }

    /**
     * Sets up the text.
     * @param context: The context that this class understands.
     * @param game: The game of whom the texts correspond of.
     */
    private fun setUpText(context: Context, game: Game){
        card.reset()
        card.isClickable = true
        titleView.text = game.title
        val levelString = game.displayGameLevel.toString()
        val insertedLevel = StringHelper.insertString(StringInterpolator.getString(itemView.context, R.string.level_num), levelString)
        // The old countdown is stopped before anything else, so it cannot keep rewriting levelView
        // after this holder is bound to a different game.
        unlockTimer?.cancel()
        unlockTimer = null
        // Restores the original size in case a previous bind shrank it for a campaign countdown.
        levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelTextSize)
        // A positive value means the unlock time is still ahead. For example, an unlockTime 60000
        // ms from now gives timeRemaining 60000 and the gxp_resumes_in countdown.
        val timeRemaining = game.unlockTime - System.currentTimeMillis()
        val isActiveCampaign = game.campaign?.isValid()
        unlockTimer = if(timeRemaining > 0){
            CountDownFactory.timerFactory(context, levelView, timeRemaining, view.context.getString(R.string.gxp_resumes_in), SpannableStringBuilder(insertedLevel))
        } else{
            if(isActiveCampaign == true){
                // Shrinks the text to 90% of its original size, so 40 px becomes 36 px. When the
                // countdown ends, the callback restores the size and the level text and switches
                // back from the lightning image to the info image.
                levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelTextSize*0.90F)
                CountDownFactory.getEventTimer(
                    context,
                    levelView,
                    game.campaign.timeRemaining(),
                    itemView.context.getString(R.string.boost_ends_in)) {
                    levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelTextSize)
                    levelView.text = insertedLevel
                    infoImage.visibility = View.VISIBLE
                    lightningImage.visibility = View.GONE }
            } else{
                levelView.text = insertedLevel
                // Returns early, so unlockTimer stays null and no timer is started.
                return
            }
        }
        // Reached only in the two countdown branches.
        unlockTimer?.start()
    }

    /**
     * Lets the owner of this holder stop the countdown without rebinding.
     */
    override fun cancelTimer() {
        unlockTimer?.cancel()
        unlockTimer = null
    }

    override fun onBind(item: Game) {
        super.onBind(item)
        // If the view has no context, nothing is bound.
        val context = view.context ?: return
        setUpProgressBar(item)
        setUpPlayButton(context, item)
        // Unseen messages show the chat button only when there is no valid campaign. A valid
        // campaign always shows the lightning/info button.
        if(item.latestMessage > item.userLastSaw){
            if(item.campaign?.isValid() == true){
                setUpInfoButton(item)
            } else{
                setUpChatButton(item)
            }
        }
        else{
            setUpInfoButton(item)
        }
        // setUpText runs after the button setup. Its campaign countdown callback overrides the
        // info and lightning visibility that setUpInfoButton set.
        setUpText(context, item)
        setUpImage(item)
    }

    /**
     * location and itemCount are ignored, and binding uses only the game.
     */
    override fun onBind(game: Game, location: Int, itemCount: Int) {
        onBind(game)
    }

    override fun onRecycle() {
        // Unloads the background image before the base class recycles the holder.
        ImageLoader.unloadImage(gameImageView)
        super.onRecycle()
    }
}
