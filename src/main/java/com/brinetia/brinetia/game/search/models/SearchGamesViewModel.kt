package com.brinetia.brinetia.game.search.models

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.bindData
import com.brinetia.brinetia.game.search.adapters.CategoryAdapter
import com.brinetia.brinetia.game.search.adapters.GameSuggestionsAdapter
import com.brinetia.brinetia.game.search.adapters.SearchGameAdapter
import com.brinetia.brinetia.game.search.managers.GameSuggestionsManager
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.Keyboard

/**
 * The state of the game search page, bound to its layout. Idle it lists the search categories;
 * while the user types it lists suggestions; after a search it lists the results (with the
 * category's header when a category was searched). dirty is set once a search ran, until reset.
 */
class SearchGamesViewModel : BaseObservable() {
    companion object {
        private const val SUGGESTION_DELAY = 300L
    }

    val suggestionsManager = GameSuggestionsManager()
    private val searchManager = SearchGamesManager()
    private val handler = Handler(Looper.getMainLooper())
    /** The text of the last search, which the search box shows without asking for suggestions. */
    private var searchedText: String? = null
    /** Counts searches and cleared boxes, so suggestions asked for before either are dropped when they arrive. */
    private var searchCount = 0

    var dirty = false

    @get:Bindable
    var adapter: RecyclerView.Adapter<*>? by bindData(CategoryAdapter(this))

    @get:Bindable
    var backButtonVisibility: Int by bindData(View.INVISIBLE)

    @get:Bindable
    var categoryImage: String by bindData("")

    @get:Bindable
    var categoryText: String by bindData("")

    @get:Bindable
    var categoryVisibility: Int by bindData(View.GONE)

    @get:Bindable
    var clearButtonVisibility: Int by bindData(View.GONE)

    /** Visibility of the empty-results view. */
    @get:Bindable
    var empty: Int by bindData(View.GONE)

    @get:Bindable
    var emptyText: String by bindData("")

    @get:Bindable
    var loader: Boolean by bindData(false)

    @get:Bindable
    var searchText: String by bindData("")

    @get:Bindable
    var searchVisibility: Int by bindData(View.VISIBLE)

    /**
     * Back to the idle page: the categories, an empty box and no pending searches.
     */
    fun reset(context: Context) {
        handler.removeCallbacksAndMessages(null)
        searchedText = null
        searchCount++
        dirty = false
        @Suppress("ControlFlowWithEmptyBody")
        while (searchManager.popQueryStack() != null) {}
        suggestionsManager.clearStack()
        showIdle()
        searchText = ""
    }

    private fun showIdle() {
        loader = false
        empty = View.GONE
        categoryVisibility = View.GONE
        searchVisibility = View.VISIBLE
        adapter = CategoryAdapter(this)
    }

    /**
     * True when the page has nothing to go back to, so the screen may close. Otherwise it goes
     * back to the previous search, or to the idle page.
     */
    fun onBackPressed(activity: Activity): Boolean {
        if (!dirty) return true
        Analytics.logEvent("ACTIVITY_GAME_SEARCH_BACK_PRESSED", activity)
        when (val previous = searchManager.popQueryStack()) {
            null -> reset(activity)
            is SearchCategoryQuery -> searchCategory(activity, previous)
            else -> searchGames(activity, previous)
        }
        return false
    }

    /**
     * Searches for the typed text when the keyboard's search (or done, or enter) key is pressed.
     */
    fun getSearchActionListener(editText: EditText): TextView.OnEditorActionListener =
        TextView.OnEditorActionListener { _, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE && !enter) {
                return@OnEditorActionListener false
            }
            val text = editText.text.toString().trim()
            if (text.isNotEmpty()) {
                Keyboard.hideKeyboard(editText)
                searchGames(editText.context, SearchGameQuery(text, false))
            }
            true
        }

    /**
     * Asks for suggestions a moment after the user stops typing; an empty box shows the categories.
     */
    fun getSuggestionTextWatcher(context: Context): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            handler.removeCallbacksAndMessages(null)
            val text = s?.toString()?.trim() ?: ""
            clearButtonVisibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            if (text == searchedText) return
            if (text.isEmpty()) {
                searchCount++
                if (!dirty) showIdle()
                return
            }
            val searchesBefore = searchCount
            handler.postDelayed({
                suggestionsManager.suggestGames(context, text) { suggestions ->
                    if (searchesBefore == searchCount && suggestions.isNotEmpty()) {
                        empty = View.GONE
                        adapter = GameSuggestionsAdapter(suggestions, this@SearchGamesViewModel, text)
                    }
                }
            }, SUGGESTION_DELAY)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private fun startSearch(query: SearchGameQuery) {
        handler.removeCallbacksAndMessages(null)
        dirty = true
        searchCount++
        searchedText = query.query
        searchText = query.query
        loader = true
        empty = View.GONE
        adapter = null
    }

    private fun showResults(context: Context, query: SearchGameQuery, games: List<SearchGame>) {
        loader = false
        if (games.isEmpty()) {
            emptyText = StringHelper.insertString(context.getString(R.string.search_results_none), query.query)
            empty = View.VISIBLE
        }
        adapter = SearchGameAdapter(games)
    }

    private fun showFailure(message: String) {
        loader = false
        emptyText = message
        empty = View.VISIBLE
    }

    fun searchGames(context: Context, query: SearchGameQuery) {
        startSearch(query)
        categoryVisibility = View.GONE
        searchVisibility = View.VISIBLE
        searchManager.searchGames(context, query,
            { games -> showResults(context, query, games) },
            { _, message, _ -> showFailure(message) })
    }

    /**
     * Searches one category; its emoji and name head the results in place of the search box.
     */
    fun searchCategory(context: Context, query: SearchCategoryQuery) {
        startSearch(query)
        categoryImage = query.emoji
        categoryText = query.query
        categoryVisibility = View.VISIBLE
        searchVisibility = View.GONE
        searchManager.searchCategory(context, query,
            { games -> showResults(context, query, games) },
            { _, message, _ -> showFailure(message) })
    }
}
