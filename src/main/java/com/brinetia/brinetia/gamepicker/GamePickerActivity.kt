/*
 * Shows a scrolling list of games grouped by category so the user can pick some, then leaves
 * either by skipping or by submitting. The activity connects GamePickerAdapter's onSkip and
 * onSelect callbacks to its own methods. Each selection rechecks GamePickerManager's pick count to
 * enable or dim the continue button. Both ways out mark the manager's choices as made, hand
 * navigation to AppManager, and slide the next screen in from the right.
 */
package com.brinetia.brinetia.gamepicker

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.views.pressableviews.PressableButton

class GamePickerActivity : BrinetiaActivity() {
    private val gamePickerAdapter = GamePickerAdapter()
    private var button: PressableButton? = null

    /**
     * The button is disabled and dimmed while fewer games are picked than required. For example,
     * with minimumPick 3 and two picks it stays at alpha 0.5, and the third pick makes it
     * clickable.
     */
    private fun adjustButton() = GamePickerManager.run {
        if (numberOfPickedGames < minimumPick){
            button?.isEnabled = false
            button?.isClickable = false
            button?.alpha = 0.5f
        } else {
            button?.isEnabled = true
            button?.isClickable = true
            button?.alpha = 1f
        }
    }

    private fun skipGamePicker() {
        // Clearing also marks choices as made and empties the game list, so shouldShowGamePicker
        // returns false from then on.
        GamePickerManager.clear()

        Analytics.logEvent("GAME_PICKER_SKIPPED")

        AppManager.goToAppropriateScreen(this)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    }

    private fun submitGames() = GamePickerManager.run {
        // Marked before navigating, so the screen chosen next does not bring the picker back.
        setChoicesMade()

        val bundle = Bundle().apply {
            putInt("COUNT", pickedGames.length())
        }
        Analytics.logEvent("GAME_PICKER_CONTINUE", bundle)

        AppManager.goToAppropriateScreen(this@GamePickerActivity)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Slides in the opposite direction from the forward exits.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_picker)

        findViewById<RecyclerView>(R.id.recycler).let {
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

            // The callbacks are set before the adapter is attached, so holders created on the
            // first layout receive them.
            gamePickerAdapter.apply {
                onSkip = this@GamePickerActivity::skipGamePicker
                onSelect = this@GamePickerActivity::adjustButton

                it.adapter = this
            }

            it.layoutManager = layoutManager
        }

        button = findViewById(R.id.button)
        // Runs once so the button starts in the right state before any selection is made.
        adjustButton()
        button?.setOnClickListener {
            submitGames()
        }
    }

    override fun onPause() {
        super.onPause()
        // The callbacks are detached while the activity is paused and attached again in onResume.
        gamePickerAdapter.apply {
            onSkip = null
            onSelect = null
        }
    }

    override fun onResume() {
        super.onResume()
        gamePickerAdapter.apply {
            onSkip = this@GamePickerActivity::skipGamePicker
            onSelect = this@GamePickerActivity::adjustButton
        }
    }
}
