/*
 * Helpers to hide or show the soft keyboard and to open a GIF picker dialog. The key is registered
 * once through initGifSelection, and showGifSelection then builds themed settings, attaches a
 * listener that forwards picks and dismissals to the caller's lambdas, and shows the dialog on the
 * activity's fragment manager.
 */
package com.brinetia.brinetia.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity

object Keyboard {

    private const val GIPHY_API_KEY: String = "YOUR_GIPHY_API_KEY"

    /**
     * Returns whatever InputMethodManager reports for the hide request.
     */
    fun hideKeyboard(context: Context): Boolean {
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // If the context is not an Activity or nothing has focus, a new View created only for this
        // call supplies the window token.
        return imm.hideSoftInputFromWindow(
            ((context as? Activity)?.currentFocus ?: View(context)).windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    /**
     * Uses the given view's own window token, so the view should be attached to the window holding
     * the keyboard.
     */
    fun hideKeyboard(view: View): Boolean {
        val imm =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun initGifSelection(context: Context) {
        // Registers GIPHY_API_KEY with the GIF library for this context.
        Giphy.configure(context, GIPHY_API_KEY)
    }

    fun showGifSelection(
        activity: BrinetiaActivity?,
        onSelect: (mediaObject: Media) -> Unit,
        onDismiss: (() -> Unit)? = null
    ) {
        // A null or finishing activity is skipped silently, so neither callback fires in that
        // case.
        if(activity != null && !activity.isFinishing){
            val settings = GPHSettings(
                gridType = GridType.waterfall,
                theme = if (AppManager.isLightTheme()) GPHTheme.Light else GPHTheme.Dark,
                ratingType = RatingType.pg,
                mediaTypeConfig = arrayOf(
                    GPHContentType.gif,
                    GPHContentType.sticker,
                    GPHContentType.emoji,
                    GPHContentType.text
                )
            )

            val dialog = GiphyDialogFragment.newInstance(settings)
            dialog.gifSelectionListener = object : GiphyDialogFragment.GifSelectionListener {
                override fun didSearchTerm(term: String) {}

                // onDismiss is optional; when it is null, dismissal is ignored.
                override fun onDismissed(selectedContentType: GPHContentType) {
                    onDismiss?.invoke()
                }

                // Only the chosen media reaches the caller; the search term and content type are
                // dropped.
                override fun onGifSelected(
                    media: Media,
                    searchTerm: String?,
                    selectedContentType: GPHContentType
                ) {
                    onSelect(media)
                }

            }
            // The "gif_selector" tag names the fragment in the activity's supportFragmentManager.
            dialog.show(activity.supportFragmentManager, "gif_selector")
        }
    }

    fun showKeyboard(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Focus is requested before showSoftInput so the keyboard has a focused view to attach to.
        view?.requestFocus()
        imm.showSoftInput(view, 0)
    }
}
