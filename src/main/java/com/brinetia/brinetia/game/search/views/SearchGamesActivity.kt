package com.brinetia.brinetia.game.search.views

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.databinding.ActivityGameSearchBinding
import com.brinetia.brinetia.game.search.models.SearchGamesViewModel
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class SearchGamesActivity : BrinetiaActivity() {

    // models
    private val searchGamesViewModel: SearchGamesViewModel = SearchGamesViewModel()

    // MARK: - Instance Methods
    companion object {
        const val KEYBOARD_DELAY = 200L
    }

    /**
     * Handles the Android back button. This triggers whenever the user is inside of the
     * SearchGamesView and presses the back button.
     */
    override fun onBackPressed() {
        // The activity closes only when the view model returns true; otherwise the press is
        // handled inside the search view and the page stays open.
        if (searchGamesViewModel.onBackPressed(this)) {
            super.onBackPressed()
        }

    }

    /**
     * Initializes the search games view and adds its appropriate bindings, dependencies, and
     * data.
     *
     * ONCREATE GUIDELINES (for ViewModel-enabled pages)
     * 1. initialize ViewModel
     * 2. add bindings if appropriate
     * 3. lazy load the ViewModel's data if appropriate
     *
     * BINDING TABLE
     * searchGamesViewModel | searchGamesViewModel
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_game_search
        ) as ActivityGameSearchBinding
        // Layout expressions read this view model, so changes made through it (search text,
        // suggestions) show up in the bound views.
        binding.searchGamesViewModel = searchGamesViewModel

        findViewById<ImageView>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Analytics.logEvent(
                    "ACTIVITY_GAME_SEARCH_BACK_PRESSED",
                    this@SearchGamesActivity
                )
                this@SearchGamesActivity.onBackPressed()
            }
        })

        findViewById<ImageView>(R.id.clearButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Analytics.logEvent(
                    "ACTIVITY_GAME_SEARCH_BACK_PRESSED",
                    this@SearchGamesActivity
                )
                // Clearing the text and the suggestion stack together leaves an empty query with
                // no leftover suggestions, then focus and keyboard come back so a new query can be
                // typed at once.
                this@SearchGamesActivity.searchGamesViewModel.searchText = ""
                this@SearchGamesActivity.searchGamesViewModel.suggestionsManager.clearStack()
                this@SearchGamesActivity.findViewById<BrinetiaEditText>(R.id.searchBox)
                    .requestFocus()
                Keyboard.showKeyboard(
                    this@SearchGamesActivity,
                    this@SearchGamesActivity.findViewById<BrinetiaEditText>(R.id.searchBox)
                )
            }
        })

        // The listener is given the search box itself so the search action can act on that field.
        findViewById<BrinetiaEditText>(R.id.searchBox).setOnEditorActionListener(
            searchGamesViewModel.getSearchActionListener(
                findViewById(
                    R.id.searchBox
                )
            )
        )

        // The watcher gets this activity as its context for suggestion lookups.
        findViewById<BrinetiaEditText>(R.id.searchBox).addTextChangedListener(
            searchGamesViewModel.getSuggestionTextWatcher(this)
        )

        // automatically show keyboard when entering page
        Handler().postDelayed(object : Runnable {
            // Runs KEYBOARD_DELAY (200 ms) after onCreate on the looper of the thread that made
            // the Handler, rather than during onCreate itself.
            override fun run() {
                findViewById<EditText>(R.id.searchBox)?.requestFocus()
                Keyboard.showKeyboard(this@SearchGamesActivity, findViewById<BrinetiaEditText>(R.id.searchBox))
            }
        }, KEYBOARD_DELAY)

    }

    /**
     * Upon destroying the view, the timers of all the populated items in searchRecycler
     * are cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()

        // The content view is still set after super.onDestroy, so the recycler can still be found
        // and its items' timers stopped.
        Timer.cancelAllTimerViews(findViewById<SmoothPaginatedRecycler>(R.id.searchRecycler))
    }
}
