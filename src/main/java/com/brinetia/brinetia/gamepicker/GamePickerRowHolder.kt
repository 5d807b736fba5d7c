/*
 * Binds one game-picker row: a category heading and three game cards, each run by an inner
 * GameItemHolder. A bind passes the row's three games to the three card holders. Each holder then
 * attaches fresh touch, cancel, click and no-click listeners for the game it now shows. Releasing
 * a touch on a card flips the game's selected flag, logs an analytics event and calls the row's
 * onSelect callback. Recycling unloads the three images before the base recycle runs.
 */
package com.brinetia.brinetia.gamepicker

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.views.RoundCornerView
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GamePickerRowHolder(val view: View): SimpleViewHolder<GamePickerManager.GamePickerItem>(view) {
    inner class GameItemHolder(val view: View) {
        private val card = view.findViewById<ShrinkableConstraintLayout>(R.id.card)
        private val title = view.findViewById<TextView>(R.id.game_title)
        private val image = view.findViewById<RoundCornerView>(R.id.game_image)
        private val check = view.findViewById<ImageView>(R.id.game_selected)

        private var currGame: Game? = null

        @SuppressLint("ClickableViewAccessibility")
        fun onBind(game: Game?) {
            // A missing game hides the card with INVISIBLE rather than GONE, so the card still
            // takes up its slot and the other cards keep their places.
            if (game == null) {
                view.visibility = View.INVISIBLE
                return
            }
            view.visibility = View.VISIBLE
            title.text = game.choppedTitle
            currGame = game
            if (game.selected) {
                check.visibility = View.VISIBLE
                card.dimView(0.97f)
            } else {
                check.visibility = View.GONE
                card.dimView(1f)
            }
            addListeners(game)
            // The drawable is cleared before the load so that a reused view does not keep showing
            // the previous game's image while the new one loads.
            image.setImageDrawable(null)
            ImageLoader.loadRecyclerImage(image.context, image, game.imgURL)
        }

        private fun addListeners(game: Game) {
            // This runs on every bind, so the card is reset before the listeners for the newly
            // bound game are attached.
            card.reset()
            card.addOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    // On press the check mark is hidden and setDimOff(false) is called while the
                    // finger is down.
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        card.setDimOff(false)
                        check.visibility = View.GONE
                    }

                    // Selection flips on release, and the event name follows the new state. For
                    // example, a card going from unselected to selected logs GAME_PICKER_SELECTED,
                    // with the game's packageNumber as PID.
                    if (event.action == MotionEvent.ACTION_UP) {
                        game.selected = !game.selected

                        val bundle = Bundle()
                        bundle.putString("PID", game.packageNumber)
                        Analytics.logEvent(if (game.selected) "GAME_PICKER_SELECTED" else "GAME_PICKER_UNSELECTED", bundle)

                        onSelect?.invoke()
                        card.setDimOff(game.selected)

                        check.visibility = View.GONE
                    }

                    // Returning true consumes every touch event on the card.
                    return true
                }
            })
            card.setOnCancelListener {
                card.setDimOff(game.selected)
            }
            // The click and no-click handlers do the same thing. They show the check only when the
            // game is selected and call dimView with 0.97 for a selected game or 1 otherwise,
            // matching what onBind sets.
            card.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    check.visibility = if (game.selected) View.VISIBLE else View.GONE
                    card.forceCancelDimmer()
                    card.setDimOff(false)
                    card.dimView(if (game.selected) 0.97f else 1f)
                }
            })
            card.setOnNoClickListener {
                check.visibility = if (game.selected) View.VISIBLE else View.GONE
                card.forceCancelDimmer()
                card.setDimOff(false)
                card.dimView(if (game.selected) 0.97f else 1f)
            }
        }

        fun onRecycle() {
            ImageLoader.unloadImage(image)
        }
    }

    private val category = view.findViewById<TextView>(R.id.category_title)
    private val gameOne = GameItemHolder(view.findViewById(R.id.game_one))
    private val gameTwo = GameItemHolder(view.findViewById(R.id.game_two))
    private val gameThree = GameItemHolder(view.findViewById(R.id.game_three))

    /**
     * Each card in this row invokes this after a release toggles a game's selection; when it is
     * null, only the card and the analytics event change.
     */
    var onSelect: (() -> Unit)? = null

    fun onBind(gameRow: GamePickerManager.GamePickerRow, showCategory: Boolean) {
        category.text = gameRow.category
        category.visibility = if (showCategory) View.VISIBLE else View.GONE
        gameOne.onBind(gameRow.gameOne)
        gameTwo.onBind(gameRow.gameTwo)
        gameThree.onBind(gameRow.gameThree)
    }

    override fun onRecycle() {
        gameOne.onRecycle()
        gameTwo.onRecycle()
        gameThree.onRecycle()
        super.onRecycle()
    }
}
