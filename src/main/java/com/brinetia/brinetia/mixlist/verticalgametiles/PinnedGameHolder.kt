/*
 * Binds the pinned-game row, which ignores the item the adapter hands it and shows GameManager's
 * current pinned game. onBind stores that game in mItem, sizes the spacer, loads the pin image and
 * then calls showRewardRate, while the render overrides draw the button in its boosted,
 * reward-rate or plain form. Boost state lives in two places, campaignTimer for campaign
 * countdowns and handler for the delayed reset after a global campaign ends. onBind calls
 * cancelTimer before drawing, so a recycled row drops both before new ones start, and clicks on
 * either button or the image open the details of whatever mItem holds.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.pressableviews.PressableButton
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler
import kotlin.math.floor
import kotlin.math.roundToInt

class PinnedGameHolder(view: View) : GameRowViewHolder(view), Timer, Listception, RewardRateDisplay {

    public companion object {
        private const val UNIT_SPACING = 1f
        private const val UNIT_DIAMETER = 11f
        /**
         * Spacer heights are passed through ScreenUtils.getPixels, with the small one used when
         * the list has content and the large one when it is empty.
         */
        private const val NON_EMPTY_HEIGHT = 1
        private const val EMPTY_HEIGHT = 10
    }
    private var pinContent: ViewGroup = view.findViewById(R.id.pinned_content)
    private var imageView: ImageView = view.findViewById(R.id.game_image)
    private var emptyView: View = view.findViewById(R.id.space)
    private var bottomFade: View = view.findViewById(R.id.bottom_fade)
    private var gameButton: PressableButton = view.findViewById(R.id.game_button)
    private var boostLayout: ConstraintLayout = view.findViewById(R.id.boost_layout)
    private var boostEndsIn: TextView = view.findViewById(R.id.ends_in)
    /**
     * Only the delayed reset for global campaigns is posted here, and cancelTimer clears it.
     */
    private var handler: Handler = Handler()
    private var rewardRateTitle: TextView = view.findViewById(R.id.rewardRateTitle)
    private var rewardRateWord: TextView = view.findViewById(R.id.unitsWord)
    private var rewardRateBoostIcon: ImageView = view.findViewById(R.id.boostIcon)
    private var rewardRateUnitMultiplier: LinearLayout = view.findViewById(R.id.unitMultiplier)
    private var rewardRateGameButton: PressableButton = view.findViewById(R.id.game_button_reward_rate)
    private var campaignTimer: CountDownTimer? = null

    init {
        gameButton.setOnClickListener { onClick(it) }
        rewardRateGameButton.setOnClickListener { onClick(it) }
        pinContent.setOnClickListener { onClick(it) }
        campaignTimer?.cancel()
        campaignTimer = null
    }

    /**
     * The multiplier comes from mItem, or 0.0 with no item, and is adjusted by the campaign if one
     * is given. Whole numbers lose the decimal, so 2.0 shows as "2" while 1.5 stays "1.5". Passing
     * null gives the unboosted text and no icon, which is how the countdown and delayed reset
     * restore the button.
     */
    private fun setButtonBoosted(campaign: Campaign?) {
        var multiplier = mItem?.unitMultiplier ?: 0.0
        multiplier = campaign?.getAdjustedMultiplier(multiplier) ?: multiplier
        val multiplierString = if(floor(multiplier) == multiplier) multiplier.toInt().toString()
                                else multiplier.toString()
        gameButton.setImage(if (campaign?.isValid() == true) R.drawable.icon_lightning_bolt else 0)
        gameButton.setMainString(
            StringHelper.insertString(
                itemView.context.getString(R.string.pin_boost),
                multiplierString
            )
        )
    }

    /**
     * Swaps the plain button for the reward-rate one and fills its label from the "reward_rate"
     * feature.
     */
    private fun setUpRewardRateButton() {
        gameButton.visibility = View.GONE
        rewardRateGameButton.visibility = View.VISIBLE
        val rewardFeature = FeatureManager.getFeature("reward_rate")
        rewardRateGameButton.setMainString(rewardFeature.getStringById(view.context, R.string.pinned_game_button))
        rewardRateTitle.text = RewardRateDisplay.rewardRateTerm
    }

    public override fun cancelTimer() {
        campaignTimer?.cancel()
        campaignTimer = null
        // A null token removes every pending runnable on this handler, including a queued
        // global-campaign reset.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * After onBind this is the pinned game, not the item the adapter passed in.
     */
    public fun getPinnedGame(): Game? {
        return mItem
    }

    /**
     * The row shows the current pinned game rather than the placeholder item it is bound to.
     */
    private fun bindPinnedGame(pinnedGame: Game?) {
        mItem = pinnedGame
    }

    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            // Returning false leaves the touch unconsumed, so clicks and scrolling still work
            // after scrollType is set on the parent recycler.
            view.setOnTouchListener{_, _ ->
                recyclerView.scrollType = 1
                false
            }
    }

    override fun onBind(item: Game?) {
        super.onBind(item)
        val pinnedGame = GameManager.getInstance().pinnedGame
        bindPinnedGame(pinnedGame)
        cancelTimer()
        // The spacer collapses to the small height whenever a pinned game, installs or discover
        // exist.
        emptyView.layoutParams = emptyView.layoutParams.apply {
            height = ScreenUtils.getPixels(itemView.context,
                if (pinnedGame != null || GameManager.getInstance().hasInstalls()
                    || GameManager.getInstance().hasDiscover()) NON_EMPTY_HEIGHT else EMPTY_HEIGHT
            )
        }
        // Clearing first stops a recycled row from showing the previous game's image while the new
        // one loads or when there is no URL.
        imageView.setImageDrawable(null)
        if (pinnedGame == null) {
            pinContent.visibility = View.GONE
            return
        }
        // The wide image is used only on widescreen and only when it has contents, otherwise
        // pinUrl is used, and a null URL skips loading.
        var imageUrl = if (ScreenUtils.isWidescreen(itemView.context) && pinnedGame.pinUrlWide.hasContents())  {
            pinnedGame.pinUrlWide } else { pinnedGame.pinUrl }
        if (imageUrl != null) ImageHelper.displayImageFromUrl(imageUrl, imageView)
        pinContent.visibility = View.VISIBLE
        boostLayout.visibility = View.GONE
        showRewardRate(pinnedGame)
    }

    override fun onClick(v: View?) {
        // Only an empty package number stops here, because a null one makes the check false and
        // the click goes on.
        if (mItem?.packageNumber?.isEmpty() == true) return
        Bundle().apply {
            putString("PID", mItem?.packageNumber)
            Analytics.logEvent("PINNED_PICK_GAME", this)
        }
        // The analytics event above is logged even when there is no view to open details from.
        if (v == null) return
        val context = v.context ?: return
        CommunicationManager.getInstance().incrementGameDetailsView(
            context, mItem?.offerId,
            mItem?.packageNumber, mItem?.networkId, "pinned")
        GameDetails.startActivity(context, mItem)
    }

    override fun renderBoost(game: Game, campaign: Campaign) {
        setButtonBoosted(campaign)
        bottomFade.visibility = if (AppManager.isLightTheme()) View.GONE else View.VISIBLE
        // A non-global campaign gets a visible countdown whose finish hides the banner and resets
        // the button.
        if (!campaign.isGlobal()) {
            boostLayout.visibility = View.VISIBLE
            campaignTimer = CountDownFactory.getEventTimer(
                itemView.context, boostEndsIn, campaign.timeRemaining(), itemView.context.getString(R.string.ends_in)
            ) { boostLayout.visibility = View.GONE
                setButtonBoosted(null)
            }.start()
            return
        }
        // Reset the button once the global campaign has expired
        handler.postDelayed({ setButtonBoosted(null) }, campaign.timeRemaining())
    }

    override fun renderBoostAndRewardRate(game: Game, campaign: Campaign) {
        setUpRewardRateButton()
        rewardRateWord.text = RewardRateDisplay.boostedRewardRate
        rewardRateBoostIcon.visibility = View.VISIBLE
        // Unit icons are rounded up from the boosted multiplier, so 2.5 draws 3 icons.
        val multiplier = campaign.getAdjustedMultiplier(game.unitMultiplier)
        ImageLoader.setUnitCount(
            itemView.context, rewardRateUnitMultiplier, multiplier, Math.ceil(multiplier)
                .roundToInt(), UNIT_DIAMETER , UNIT_SPACING)
    }

    override fun renderRewardRate(game: Game) {
        setUpRewardRateButton()
        rewardRateWord.text = RewardRateDisplay.getUmRewardRate(game)
        rewardRateBoostIcon.visibility = View.GONE
        ImageLoader.setUnitCount(
            itemView.context, rewardRateUnitMultiplier, game.unitMultiplier, 4 , UNIT_DIAMETER , UNIT_SPACING)
    }

    override fun renderUnitMultiplier(game: Game) {
        // With no campaign the button shows the game's own multiplier and no lightning icon.
        setButtonBoosted(null)
        bottomFade.visibility = if (AppManager.isLightTheme()) View.GONE else View.VISIBLE
    }
}
