/*
 * Base screen for searches that shows suggestions while the user types and paged results after a
 * search is submitted. Subclasses supply the texts, the empty image, the loader item and the
 * network calls, and turn responses into the results adapter in onSearched and onPaginated. Typing
 * posts a suggest call after a short delay, and the keyboard search action calls search(query).
 * Scrolling to the list's end asks for the next page of lastQuery. The field latestCallback marks
 * the one suggest or search response still wanted, so a response from a superseded request is
 * ignored. showOnlySelectedView keeps exactly one of the four content views, or the loader, on
 * screen.
 */
package com.brinetia.brinetia.search

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.pagination.PaginatedAdapter
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.search.searchtiles.SuggestionAdapter
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.LoaderView
import org.json.JSONObject

/**
 * Generic over the item type the results list holds, so that getLoader and the adapter share one
 * type.
 */
abstract class SearchActivity<T : PaginatedItem> : BrinetiaActivity() {

    /**
     * Created in onCreate and shared by the suggest delay and the keyboard show and hide
     * runnables.
     */
    protected var handler: Handler? = null
        private set
    private var searchBox: EditText? = null
    private var searchHint: TextView? = null
    private var emptyResults: ViewGroup? = null
    private var searchBackground: ViewGroup? = null
    private var searchResults: RecyclerView? = null
    private var suggestions: RecyclerView? = null
    private var loading: LoaderView? = null
    private var clearButton: ImageView? = null

    /**
     * Once true, the scroll listener asks for no more pages; it can also be set through
     * endReached.
     */
    protected var pagingComplete = false
    /**
     * True from the moment a page request starts until its current-query response arrives, so only
     * one page load runs at a time.
     */
    private var pagePending = false
    /**
     * False while a new search loads and true after a search returns at least one item; no page is
     * loaded before then.
     */
    private var pagingReady = false
    private var pageFailed = false
    /**
     * Set when a search is sent and cleared only when the current search succeeds; while set,
     * repeating lastQuery sends a new request instead of reusing the results.
     */
    private var searchPending = false
    protected var searchAdapter: PaginatedAdapter<T>? = null
    /** The results adapter and end-of-results flag, under the names the search screens use. */
    protected var adapter: PaginatedAdapter<T>?
        get() = searchAdapter
        set(value) { searchAdapter = value }
    protected var endReached: Boolean
        get() = pagingComplete
        set(value) { pagingComplete = value }
    private var suggestionAdapter: SuggestionAdapter? = null

    /**
     * The only suggest or search callback whose response is still applied. Each callback compares
     * itself to this field by identity, and setting the field to null drops every response in
     * flight.
     */
    private var latestCallback: BrinetiaHttpResponseHandler? = null
    /**
     * Filled in onCreate with results, background, suggestions and empty results; the loader is
     * kept out of it and handled on its own.
     */
    private val searchViews: MutableList<View?> = ArrayList()

    /*
            Fields
     */
    private var allowSuggest = true
    /**
     * The trimmed text of the last search sent; page requests use it, and page callbacks compare
     * against it to spot a query that has since changed.
     */
    private var lastQuery = ""

    /**
     * Build the callback that should be invoked when the suggestions API returns.
     * @param query Suggest API paramater query text
     */
    private fun getSuggestCallback(query: String?): BrinetiaHttpResponseHandler? {
        // A null query makes no callback, and the text watcher then posts nothing.
        if (query == null) {
            return null
        }
        val c = Bundle()
        c.putString("QUERY", query)
        Analytics.logEvent("SEARCH_SUGGEST", c)
        // Becoming latestCallback also drops any search response still in flight, since that
        // callback no longer matches.
        latestCallback = object : BrinetiaHttpResponseHandler() {

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                if (this != latestCallback) {
                    return
                }
                // Failures show the empty-results view only while this is still the newest
                // request.
                showOnlySelectedView(emptyResults)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                if (this != latestCallback) {
                    return
                }
                Analytics.logEvent("SEARCH_SUGGEST_SUCCESS", c)
                // The suggestions come from the "suggest" array of the response data. An empty
                // list leaves whatever view is showing in place.
                val suggestions: MutableList<String> = JSONParser.convertJSONArrayToStringArray(JSONParser.parseJSONArray(response.data, "suggest"))
                if (suggestions.isNotEmpty()) {
                    suggestionAdapter?.updateData(suggestions)
                    showOnlySelectedView(this@SearchActivity.suggestions)
                }
            }
        }
        return latestCallback
    }

    /**
     * Shows the empty-results view when there are no results, else the results.
     */
    protected fun showEmptyState(empty: Boolean) {
        // Subclasses pass true to show the empty-results view; otherwise the results list is
        // shown.
        showOnlySelectedView(if (empty) emptyResults else searchResults)
    }

    /**
     * Specify the view that should be visible in the search UI.
     * @param showView the view that should be visible
     */
    private fun showOnlySelectedView(showView: View?) {
        // The loader is not part of searchViews, so asking for it hides all four content views and
        // shows the spinner.
        if (showView === loading)
            loading?.show()
        else
            loading?.cancel()

        for (v in searchViews) {
            v?.visibility = if (showView === v) View.VISIBLE else View.GONE
        }

        // Any list that becomes visible is scrolled back to its first row.
        if (showView is RecyclerView) {
            val recyclerView: RecyclerView = showView
            recyclerView.scrollToPosition(0)
        }
    }

    /*
            Abstract
     */
    abstract fun getSuggestions(query: String, callback: BrinetiaHttpResponseHandler)

    abstract fun getEmptyText(): String

    abstract fun getBackgroundText(): String

    abstract fun getHint(): String

    abstract fun getEmptyImageResource(): Int

    /**
     * Item appended to the end of the results while a page loads and removed when its response
     * arrives.
     */
    abstract fun getLoader(): T

    /**
     * Called with paginated false for a new search and with true, always for lastQuery, to fetch
     * the next page.
     */
    abstract fun search(query: String, paginated: Boolean, callback: BrinetiaHttpResponseHandler)

    /**
     * Runs before searchAdapter is attached to the list; the adapter's item count afterwards
     * decides between results and the empty view.
     */
    abstract fun onSearched(data: JSONObject)

    /**
     * Runs after the loader row is removed and pagePending is cleared.
     */
    abstract fun onPaginated(data: JSONObject)

    /*
            Lifecycle
     */

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarAction)

        /* Search Box */
        searchBox = findViewById(R.id.search_box)

        /* Hint */
        searchHint = findViewById(R.id.search_hint)
        // Hint text scales uniformly between 12 and 24 dp in 1 dp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(searchHint!!, 12, 24, 1, TypedValue.COMPLEX_UNIT_DIP)
        searchHint?.text = getHint()

        /* Empty Results */
        emptyResults = findViewById(R.id.empty_results)
        val emptyImage: ImageView = findViewById(R.id.empty_image)
        // Decoding the image can run out of memory; the screen then opens without the empty image.
        try {
            emptyImage.setImageResource(getEmptyImageResource())
        } catch (e: OutOfMemoryError) {
            // The empty image is left unset
        }
        emptyResults?.visibility = View.GONE

        /* Empty Text */
        var emptyText: TextView = findViewById(R.id.empty_text)
        emptyText.text = getEmptyText()

        /* Corner Button */
        val cornerButton: ImageView = findViewById(R.id.corner_button)
        cornerButton.setImageResource(getResourceId(R.attr.icon_back_arrow))
        cornerButton.setOnClickListener { this@SearchActivity.onBackPressed() }

        /* Clear Button */
        clearButton = findViewById(R.id.clear_button)
        clearButton?.setImageResource(getResourceId(R.attr.search_cancel))
        clearButton?.setOnClickListener {
            searchBox?.setText("")
            searchBox?.requestFocus()
            Keyboard.showKeyboard(this@SearchActivity, searchBox)
        }

        /* Background */
        searchResults = findViewById(R.id.search_results)
        suggestions = findViewById(R.id.suggestions)
        searchBackground = findViewById(R.id.background)
        // The same local is reused for the background text view.
        emptyText = findViewById(R.id.background_text)
        emptyText.text = getBackgroundText()

        /* Views list */
        searchViews.addAll(listOf(searchResults, searchBackground, suggestions, emptyResults))

        /* Set up search results list view */
        val searchListManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        searchResults?.setLayoutManager(searchListManager)
        // With no item animator, adding or removing rows such as the loader happens without
        // animation.
        searchResults?.itemAnimator = null

        /* Set up pagination scroll listener */
        val searchScrollListener = { // move to bottom
            if (!pagePending && pagingReady && (searchAdapter == null || searchAdapter!!.itemCount != 0) && !pagingComplete && !pageFailed) {

                /* Next page */
                pagePending = true

                /* Loading header  */
                searchResults?.post {
                    // Posting runs the insert on a later turn of the main loop, outside the scroll
                    // callback that asked for the page.
                    searchAdapter?.addLoader(getLoader())
                }

                /* API call */
                val pageQuery = lastQuery
                // pageQuery keeps the query this page belongs to; a response that arrives after
                // lastQuery changed is ignored, apart from the error dialog on failure.
                val callback: BrinetiaHttpResponseHandler = object : BrinetiaHttpResponseHandler() {

                    override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                        super.onFailure(errorDomain, errorMessage, errCode)
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(this@SearchActivity, errorDomain, errorMessage, errCode)
                        if (pageQuery != lastQuery) {
                            return
                        }
                        searchAdapter?.removeLoader()
                        pagePending = false
                    }

                    override fun onSuccess(response: BrinetiaServerResponse) {
                        if (pageQuery != lastQuery) {
                            return
                        }

                        /* Remove loading header */
                        searchAdapter?.removeLoader()

                        /* Call to subclass */
                        pagePending = false
                        onPaginated(response.data)
                    }
                }
                search(lastQuery, true, callback)
            }
        }
        (searchResults as PaginatedRecycler).setGetMoreItems(searchScrollListener)

        /* Set up suggestions recycler */
        val suggestionsListManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        suggestions?.setLayoutManager(suggestionsListManager)

        /* Set up suggestions adapter */
        suggestionAdapter = SuggestionAdapter(this@SearchActivity)
        suggestions?.adapter = suggestionAdapter

        /* Loading view */
        loading = findViewById(R.id.search_load)

        /* Bring the keypad up */
        handler = Handler()
        searchBox?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                /*
                    We need to verify that the text inside the search box does not end with a newline.
                    If so, ignore the event, because a call to search has already been made with the required text.
                    Otherwise, if we proceed, the suggestion adapter will reopen and make a suggest call.
                 */
                if (s.isNotEmpty()) {
                    // A trailing newline means the text change came with a search that has already
                    // been sent, so no suggestion is requested.
                    val lastChar = s.subSequence(s.length - 1, s.length).toString()
                    if (lastChar.equals("\n", ignoreCase = true)) {
                        return
                    }
                }
                // Clearing the box returns to the background view, and nulling latestCallback
                // stops any pending suggest runnable and drops responses in flight.
                if (s.isEmpty()) {
                    showOnlySelectedView(searchBackground)
                    clearButton?.visibility = View.GONE
                    searchHint?.visibility = View.VISIBLE
                    latestCallback = null
                    return
                }
                clearButton?.visibility = View.VISIBLE
                searchHint?.visibility = View.GONE
                // search() sets this flag to false before calling setText, so the watcher call
                // that setText causes uses up the flag here and requests no suggestions.
                if (!allowSuggest) {
                    allowSuggest = true
                    return
                }
                val callback = getSuggestCallback(s.toString())
                if (handler != null) {
                    // Removing every queued message makes only the last keystroke within 200 ms
                    // send a suggest call; it also drops any keyboard runnable still waiting on
                    // this handler.
                    handler?.removeCallbacksAndMessages(null)
                    handler?.postDelayed({
                        // The identity check skips the call if a newer keystroke or a cleared box
                        // has replaced latestCallback.
                        if (callback != null && callback === latestCallback) {
                            getSuggestions(s.toString(), callback)
                        }
                    }, SUGGEST_DELAY)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // The keyboard is opened 200 ms after creation.
        handler?.postDelayed({
            searchBox?.requestFocus()
            Keyboard.showKeyboard(this@SearchActivity, searchBox)
        }, SUGGEST_DELAY)

        /* Set listener for pressing the send button on keyboard */
        searchBox?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchBox != null) {
                    // The raw text is passed on; search(query) trims it itself.
                    val query = searchBox?.text?.toString() ?: ""
                    if (query.isNotEmpty()) {
                        search(query)
                        return@setOnEditorActionListener true
                    }
                }
            }
            false
        }
        val hideKeyboardListener = View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchBox?.clearFocus()
                Keyboard.hideKeyboard(this@SearchActivity)
            }
            // Returning false lets the list go on handling the touch for scrolling.
            false
        }
        searchResults?.setOnTouchListener(hideKeyboardListener)
    }

    /**
     * Fire off the search endpoint here
     */
    fun search(query: String?) {
        query ?: return
        if (query.isEmpty()) {
            return
        }

        /*
                Queries made only of whitespace are ignored.
         */
        val sanitizedQuery = query.replace("^\\s+|\\s+$".toRegex(), "")
        if (sanitizedQuery.isEmpty()) {
            return
        }

        // Stop suggest calls
        allowSuggest = false

        // Set the text of the search box
        searchBox?.setText(query)

        // Set the cursor at the end of the search box
        searchBox?.setSelection(searchBox?.text?.length ?: 0)

        // Show the clear results button
        clearButton?.visibility = View.VISIBLE

        // Handler
        handler?.postDelayed({
            searchBox?.clearFocus()
            Keyboard.hideKeyboard(this@SearchActivity)
        }, SUGGEST_DELAY)
        // Repeating the last query while an adapter exists and its search is no longer loading
        // reuses the current results with no network call. Nulling latestCallback discards any
        // suggest or search response still in flight.
        if (searchAdapter != null && sanitizedQuery == lastQuery && !searchPending) {
            // Example: searching "shoes" again after its results arrived shows the same list at
            // the top, or the empty view if it had no items.
            showOnlySelectedView(if ((searchAdapter?.itemCount ?: 0) > 0) searchResults else emptyResults)
            latestCallback = null
            return
        }

        // Show loading spinner
        showOnlySelectedView(loading)
        // Blocks page loads until this search returns items.
        pagingReady = false

        // Analytics Bundle
        val c = Bundle()
        c.putString("QUERY", sanitizedQuery)
        Analytics.logEvent("_QUERY", c, this)

        /* API call */
        val callback: BrinetiaHttpResponseHandler = object : BrinetiaHttpResponseHandler() {

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@SearchActivity, errorDomain, errorMessage, errCode)
                // The error dialog appears for any failed search, but the view changes only for
                // the current one.
                if (this == latestCallback) {
                    showOnlySelectedView(emptyResults)
                }
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                if (this != latestCallback) {
                    return
                }
                searchPending = false

                /* Call to subclass */
                onSearched(response.data)
                // Attached after onSearched so that an adapter the subclass creates or replaces
                // there is the one shown.
                searchResults?.adapter = searchAdapter
                Analytics.logEvent("_SUCCESS", c, this@SearchActivity)

                /* Update UI*/
                if (searchAdapter?.itemCount ?: 0 > 0) {
                    showOnlySelectedView(searchResults)
                    // A search with items allows paging again and clears the pending and failed
                    // page flags left from an earlier query.
                    pagingReady = true
                    pageFailed = false
                    pagePending = false
                } else {
                    showOnlySelectedView(emptyResults)
                }
            }
        }
        // Set before the request so that page callbacks for the old query find a mismatch and are
        // ignored.
        lastQuery = sanitizedQuery
        searchPending = true
        search(sanitizedQuery, false, callback)

        // assign the search callback
        latestCallback = callback
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving the screen uses a custom transition pair instead of the default exit animation.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_top_bar)
    }

    companion object {
        /**
         * In milliseconds; used for the suggest delay and the keyboard show and hide delays.
         */
        private const val SUGGEST_DELAY: Long = 200
    }
}
