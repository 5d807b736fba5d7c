/*
 * Hosts a game search screen as a layout inside a MainView host, with a SearchGamesViewModel bound
 * to the layout through data binding. onCreate creates the view model and binding, then wires the
 * search box's editor action, suggestion text watcher, touch and keyboard-dismiss handlers, and
 * the back and clear buttons. The view model's backButtonVisibility is shared state: touches and
 * the delayed auto-focus show the back button, while keyboard dismissal and reset hide it.
 * onCreate must run before any other member is used, because the lateinit fields are only assigned
 * there.
 */
package com.brinetia.brinetia.game.search.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.databinding.FragmentGameSearchBinding
import com.brinetia.brinetia.game.search.models.SearchGamesViewModel
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.TouchCaptureConstraintLayout

class SearchGamesView(context: Context, attrs: AttributeSet) :
    TouchCaptureConstraintLayout(context, attrs),
    MainView {

    // models
    lateinit var searchGamesViewModel: SearchGamesViewModel

    // bindings
    lateinit var binding: FragmentGameSearchBinding

    // children
    lateinit var searchBox: BrinetiaEditText


    // MARK: - Instance Methods
    companion object {
        const val KEYBOARD_DELAY = 200L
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
    override fun onCreate() {
        // A fresh view model is created on every onCreate call. Until then, touching any lateinit
        // field throws UninitializedPropertyAccessException.
        searchGamesViewModel = SearchGamesViewModel()
        // This binds the already-inflated layout rather than inflating a new one. The non-null
        // assertion throws if bind returns null.
        binding = DataBindingUtil.bind<ViewDataBinding>(this)!! as FragmentGameSearchBinding
        binding.searchGamesViewModel = searchGamesViewModel

        searchBox = findViewById(R.id.searchBox)

        searchBox.setOnEditorActionListener(
            searchGamesViewModel.getSearchActionListener(
                searchBox
            )
        )

        searchBox.addTextChangedListener(
            searchGamesViewModel.getSuggestionTextWatcher(
                context
            )
        )

        searchBox.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                // Only ACTION_DOWN shows the back button, so the handler runs once per touch
                // rather than once per move event.
                if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                    searchGamesViewModel.backButtonVisibility = View.VISIBLE
                }
                // The event is passed to the view's own onTouchEvent so the box still takes focus
                // and places the cursor. With a null view, the event counts as consumed.
                return view?.onTouchEvent(motionEvent) ?: true
            }
        })

        findViewById<ImageView>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                reset()
            }
        })

        searchBox.keyboardDismissAction = {
            if (!searchGamesViewModel.dirty) {
                searchGamesViewModel.backButtonVisibility = View.INVISIBLE
            }
        }

        findViewById<ImageView>(R.id.clearButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This logs the same event name as the back action. It then empties the text and
                // the suggestions stack, refocuses the box and reopens the keyboard.
                Analytics.logEvent(
                    "ACTIVITY_GAME_SEARCH_BACK_PRESSED",
                    context
                )
                searchGamesViewModel.searchText = ""
                searchGamesViewModel.suggestionsManager.clearStack()
                searchBox.requestFocus()
                Keyboard.showKeyboard(
                    context,
                    searchBox
                )
            }
        })

        // automatically show keyboard when entering page
        Handler().postDelayed(object : Runnable {
            // This runs KEYBOARD_DELAY (200 ms) after onCreate on the creating thread's looper. It
            // shows the back button to match the focused box.
            override fun run() {
                searchBox.requestFocus()
                Keyboard.showKeyboard(context, searchBox)
                searchGamesViewModel.backButtonVisibility = View.VISIBLE
            }
        }, KEYBOARD_DELAY)
    }

    /**
     * Upon destroying the view, the timers of all the populated items in searchRecycler
     * are cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()

        val searchRecycler = findViewById<RecyclerView>(R.id.searchRecycler)
        // This cancels the timers of the items populated in searchRecycler.
        Timer.cancelAllTimerViews(searchRecycler)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Called by the back button. It restores the view model, hides the keyboard and back button,
     * and drops focus so the keyboard-dismiss state matches.
     */
    fun reset() {
        Analytics.logEvent("ACTIVITY_GAME_SEARCH_BACK_PRESSED", context)
        searchGamesViewModel.reset(context)
        Keyboard.hideKeyboard(context)
        searchGamesViewModel.backButtonVisibility = View.INVISIBLE
        searchBox.clearFocus()
    }

    override fun scrollToTop() {
        super.scrollToTop()
    }

    override fun setUseScrollState(useScrollState: Boolean) {
        super.setUseScrollState(useScrollState)
    }

}
