/*
 * Full-screen bottom sheet that hosts an EmojiViewPager and forwards emoji taps and GIF picks to
 * callbacks given through withEmojiClick and withGifClick. Those builders must run before the view
 * is created, because onViewCreated hands the current callback values to the pager once.
 */
package com.brinetia.brinetia.sheets

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.giphy.sdk.core.models.Media
import com.google.android.material.tabs.TabLayout
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.emoji.EmojiViewPager
import com.brinetia.brinetia.listeners.OneTimeClickListener

class EmojiSelectorSheet: GenericBottomSheet() {
    private var onEmojiClicked: ((String) -> Unit)? = null
    var onGifSelected: ((Media) -> Unit)? = null

    override val layout = R.layout.bottom_sheet_emoji
    override val allowScroll = true

    override fun onDestroy() {
        super.onDestroy()
        (context as? BrinetiaActivity)?.run { OneTimeClickListener.reset(this) }
    }

    override fun onStart() {
        super.onStart()
        // Done after super.onStart so the window fills the screen once the base class has expanded
        // the sheet.
        dialog?.window?.setLayout(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emojiViewPager = view.findViewById<EmojiViewPager>(R.id.emoji_pager)
        val tabs = view.findViewById<TabLayout>(R.id.emoji_tabs)
        (activity as? BrinetiaActivity)?.run {
            // Nothing is wired when the host activity is not a BrinetiaActivity.
            emojiViewPager.setupViewPager(this, tabs, childFragmentManager, onEmojiClicked,
                    onGifSelected) {
                // dismiss the sheet after a short delay
                Handler().postDelayed({
                    // Posted on a Handler for the current looper, so the pager's completion
                    // callback dismisses the sheet 500 ms later rather than at once.
                    dismiss()
                }, 500)
            }
        }
    }

    /**
     * Wraps the listener so the sheet dismisses after each emoji, even when l is null; returns
     * this for chaining.
     */
    fun withEmojiClick(l: ((String) -> Unit)?): EmojiSelectorSheet {
        this.onEmojiClicked = {
            l?.invoke(it)
            dismiss()
        }
        return this
    }

    fun withGifClick(l: ((Media) -> Unit)?): EmojiSelectorSheet {
        this.onGifSelected = {
            l?.invoke(it)
            dismiss()
        }
        return this
    }
}
