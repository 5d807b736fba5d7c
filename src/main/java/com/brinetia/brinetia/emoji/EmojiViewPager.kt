/*
 * Builds the emoji sheet's pages. An emoji grid page is always present, and an empty GIF page is
 * added only when onGifSelected is non-null. The adapter hands out these prebuilt fragments and
 * gives the click wrapper back to any EmojiPage the fragment manager supplies. Selecting the GIF
 * page opens the GIF picker through Keyboard.showGifSelection, and its trailing lambda returns the
 * pager to page 0. Every emoji or GIF pick calls its listener first, then onDone.
 */
package com.brinetia.brinetia.emoji

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.Keyboard
import com.giphy.sdk.core.models.Media
import com.google.android.material.tabs.TabLayout

/**
 * The pages of the emoji sheet: the emoji grid and, when a GIF listener is given, a GIF page that
 * opens the GIF picker. Each pick goes to its listener, then onDone runs.
 */
class EmojiViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /** The emoji grid page. */
    class EmojiPage : Fragment() {
        /**
         * The grid's lambda reads this field at each click, not when the view is created, so an
         * assignment made after onCreateView still takes effect.
         */
        var onEmojiClicked: ((String) -> Unit)? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            emojiGrid(requireContext()) { emoji -> onEmojiClicked?.invoke(emoji) }
    }

    /** The GIF page; the picker itself opens when the page is selected. */
    class GifPage : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            View(requireContext())
    }

    fun setupViewPager(
        activity: BrinetiaActivity,
        tabs: TabLayout,
        fragmentManager: FragmentManager,
        onEmojiClicked: ((String) -> Unit)?,
        onGifSelected: ((Media) -> Unit)?,
        onDone: () -> Unit
    ) {
        val emojiPage = EmojiPage().apply {
            // Wraps the caller's listener so that onDone runs after every emoji pick, even when
            // onEmojiClicked is null.
            this.onEmojiClicked = { emoji ->
                onEmojiClicked?.invoke(emoji)
                onDone()
            }
        }
        // pages and titles stay index-aligned: both start with one entry and grow together, which
        // getPageTitle relies on.
        val pages = mutableListOf<Fragment>(emojiPage)
        val titles = mutableListOf(context.getString(R.string.emoji_tab_emoji))
        if (onGifSelected != null) {
            pages.add(GifPage())
            titles.add(context.getString(R.string.emoji_tab_gif))
        }
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
        // state.
        adapter = object : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = pages[position]
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val item = super.instantiateItem(container, position)
                // super.instantiateItem can return a fragment the FragmentManager already holds
                // instead of the one from getItem; such an instance has no callback until it gets
                // the wrapper here.
                if (item is EmojiPage) item.onEmojiClicked = emojiPage.onEmojiClicked
                return item
            }
            override fun getCount(): Int = pages.size
            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        // The tabs take their labels from getPageTitle, so tab order follows the pages list.
        tabs.setupWithViewPager(this)
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // GifPage exists only when onGifSelected is non-null; the null check also lets the
                // listener be invoked directly below.
                if (pages[position] is GifPage && onGifSelected != null) {
                    Keyboard.showGifSelection(activity, { media ->
                        onGifSelected(media)
                        onDone()
                    }) { currentItem = 0 }
                }
            }
        })
    }
}
