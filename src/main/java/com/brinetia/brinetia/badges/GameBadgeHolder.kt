/*
 * Shows one game's badge progress as a card in a scrolling list. Binding first writes the
 * completed/total text, then styles the card as loaded or faded depending on whether the game has
 * images. If it has images, it starts an image load into the card's background. The load carries a
 * check on the package number, so a recycled holder can tell whether it still shows the same item.
 * Tapping the card logs an analytics event and opens MainActivity for that package.
 */
package com.brinetia.brinetia.badges

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.mixlist.horizontalgametiles.OldHorizontalViewHolder
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

/**
 * Binds items of type Game, and also serves as a horizontal tile holder through
 * OldHorizontalViewHolder.
 */
class GameBadgeHolder(val view: View) : SimpleViewHolder<Game>(view),
    OldHorizontalViewHolder {

    /**
     * Every view lookup is nullable, and each use goes through a safe call, so a layout missing
     * one of these ids just skips that part.
     */
    private val card: ShrinkableConstraintLayout? = view.findViewById(R.id.game_badge_card)
    private val badgeCountView: TextView? = view.findViewById(R.id.game_badge_numbers)
    private val badgeImageView: ImageView? = view.findViewById(R.id.game_badge_unit)
    private val gameTitleView: TextView? = view.findViewById(R.id.game_image_title)

    companion object {
        // Sizes in dp for the image request. ScreenUtils converts them to pixels before loading.
        private const val IMAGE_WIDTH = 120
        private const val IMAGE_HEIGHT = 135
        private const val ALPHA_FULL = 1f
        // Alpha applied to the count and badge icon when the game has no images.
        private const val ALPHA_FADED = 0.25f
    }

    override fun onBind(game: Game, location: Int, itemCount: Int) {
        // Position and item count are ignored here, so both binding paths behave the same way.
        onBind(game)
    }

    override fun reset() {

    }


    override fun onBind(item: Game) {
        // The superclass call comes first because setUpImage reads mItem, which is expected to
        // hold the item being bound.
        super.onBind(item)

        // Nothing is bound when the view has no context.
        view.context?.let { context ->

            setUpText(context, item)
            setUpImage(context, item)
        }
    }

    private fun setUpText(context: Context, game: Game?) {

        // The card is reset and made clickable on every bind, because a recycled holder may still
        // carry state from its previous item.
        card?.reset()
        card?.isClickable = true

        // A game with a null or empty title shows the "unknown" string for both counts instead of
        // its numbers.
        val hasGame = game?.title?.isNotEmpty() ?: false

        val gamesInstalled = if (hasGame)
            game?.numBadges.toString()
        else
            context.getString(R.string.game_badges_unknown)

        val gamesCompleted = if (hasGame)
            game?.numCompleted.toString()
        else
            context.getString(R.string.game_badges_unknown)

        val placeholderString = context.getString(R.string.slash_number)
        // The badge total is inserted into the slash_number resource. For example, numBadges = 10
        // puts "10" into that template.
        val slashValueFormatted = StringHelper.insertString(placeholderString, gamesInstalled)

        val sizeProportion = 0.66f
        // The completed count is combined with the slash text. The slash text is drawn in the
        // colorHintText attribute at 0.66 of the base size.
        val gameTitleString = StringHelper.insertFormattedString(context, "$gamesCompleted::1", slashValueFormatted, R.attr.colorHintText, false, 0, sizeProportion)

        badgeCountView?.text = gameTitleString
        gameTitleView?.text = game?.title
    }


    private fun setUpImage(context: Context, game: Game?) {

        // The package number is captured now. The load check below compares it with mItem at call
        // time, which tells whether the holder was rebound to another item in between.
        val packageNumber = mItem?.packageNumber

        // The empty-badge background and zero shadow are set before any load, so the card looks
        // empty until the image arrives.
        card?.background = context.createDrawable(R.attr.background_empty_game_badge)
        card?.setShadow(0)

        val imagesEmpty = game?.imgList.isNullOrEmpty()

        // Only imgList is tested for emptiness, but the image loaded is game.imgURL.
        if(!imagesEmpty && game != null) {

            card?.let {
                // The last two lambdas are the still-same-item check and the action that restores
                // the elevation shadow.
                ImageLoader.loadImageInConstraintLayout(view.context, it, game.imgURL,
                    ScreenUtils.getPixels(view.context, IMAGE_WIDTH), ScreenUtils.getPixels(view.context, IMAGE_HEIGHT),
                    { packageNumber == mItem?.packageNumber }, { card?.setShadow(R.dimen.shadow_elev_1) })
            }

            badgeCountView?.alpha = ALPHA_FULL
            badgeImageView?.alpha = ALPHA_FULL
            card?.isClickable = true

            view.findViewById<View>(R.id.game_image_title)?.visibility = View.VISIBLE
            // The gradient over the title is hidden in the light theme and shown otherwise.
            view.findViewById<ImageView>(R.id.game_image_gradient)?.visibility = if(AppManager.isLightTheme()) View.GONE else View.VISIBLE
        }
        else {

            card?.background = context.createDrawable(R.attr.background_empty_game_badge)
            badgeCountView?.alpha = ALPHA_FADED
            badgeImageView?.alpha = ALPHA_FADED
            card?.isClickable = false
            card?.setShadow(0)

            view.findViewById<View>(R.id.game_image_title)?.visibility = View.GONE
            view.findViewById<ImageView>(R.id.game_image_gradient)?.visibility = View.GONE
        }


        // A click listener is attached only when the bound item has a package number. That number
        // is sent to MainActivity as "pid".
        mItem?.packageNumber?.let { pid ->
            card?.setOnClickListener(OneTimeClickListener {

                val gameInfoBundle = game?.gameBundle

                // Badge fields are added only when both the game and its bundle exist. Otherwise
                // the event is logged with whatever bundle value there is, which may be null.
                if (game != null && gameInfoBundle != null) {

                    gameInfoBundle.putInt("BADGES_COMPLETED", game.numCompleted)
                    gameInfoBundle.putInt("TOTAL_BADGES", game.numBadges)
                    gameInfoBundle.putString("BADGES_UPDATED_AT", game.badgeUpdated)
                }

                Analytics.logEvent("GAME_BADGE_CLICK", gameInfoBundle)

                // FLAG_ACTIVITY_NEW_TASK is set because the view's context is not guaranteed to be
                // an Activity.
                val intent = Intent(it.context, MainActivity::class.java)
                    .putExtra("pid", pid)
                    .putExtra("from_unlock_notif", "badge")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                it.context.startActivity(intent)
                (it.context as? Activity)?.overridePendingTransition(R.anim.fadein, R.anim.nothing)
            })
        }
        // Setting a click listener on a View makes it clickable. Clickability is therefore applied
        // last, so a game without images stays unclickable.
        card?.isClickable = !imagesEmpty
    }
}
