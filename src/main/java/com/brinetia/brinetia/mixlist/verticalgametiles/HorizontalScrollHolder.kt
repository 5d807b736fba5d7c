/*
 * Row holding a horizontal inner list in one of two modes fixed at construction by type:
 * keep-playing games or discover-weekly games, each fed from GameManager into a HorizontalAdapter.
 * The constructor sets up the layout manager, adapter and mode-specific layout once. After that,
 * onBind only refreshes titles, visibility and, for discover weekly, the countdown timer, and
 * cancelTimer stops that timer and also passes the inner recycler to Timer.cancelAllTimerViews.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.horizontalgametiles.HorizontalAdapter
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.TimeStrings
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.Timer

import java.util.Locale

class HorizontalScrollHolder(view: View, val type: Int) : GameRowViewHolder(view), Timer {
    val horizontalRecycler: RecyclerView = view.findViewById(R.id.horizontal_scroll)
    /**
     * getAdapter reads GameManager while the holder is being built, so the adapter gets the game
     * list as it was at construction; onBind never replaces the adapter.
     */
    val horizontalAdapter = getAdapter(type)
    private val title: TextView = view.findViewById(R.id.keep_playing_text)
    private val countDown: TextView = view.findViewById(R.id.new_playlist_text)
    private val madeFor: TextView = view.findViewById(R.id.made_for_text)
    private var timer: CountDownTimer? = null
    override var disableImpressions = true

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the views and
     * adapter above must stay declared before this block that uses them.
     */
    init {
        horizontalRecycler.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        horizontalRecycler.adapter = horizontalAdapter

        val titleLayout = madeFor.layoutParams
        titleLayout.width = ScreenUtils.getScreenWidthPixels(horizontalRecycler.context)
        madeFor.layoutParams = titleLayout

        when (type) {
            TYPE_KEEP_PLAYING -> {
                countDown.visibility = View.GONE
                madeFor.visibility = View.GONE
            }
            TYPE_DISCOVER_WEEKLY -> {
                val layoutParams = horizontalRecycler.layoutParams
                val lp = layoutParams as? LinearLayout.LayoutParams
                // BIG_SPACE of 6 is converted by ScreenUtils.getPixels and set as equal left and
                // right margins, indenting only the discover weekly list.
                lp?.leftMargin = ScreenUtils.getPixels(horizontalRecycler.context,
                    BIG_SPACE
                )
                lp?.rightMargin = ScreenUtils.getPixels(horizontalRecycler.context,
                    BIG_SPACE
                )
                horizontalRecycler.layoutParams = lp
            }
        }
    }

    private fun getAdapter(type: Int): HorizontalAdapter {
        // Any type other than TYPE_KEEP_PLAYING falls through to the discover list, while onBind
        // matches both constants exactly and binds nothing for other values.
        return if (type == TYPE_KEEP_PLAYING) {
            val contentGames = GameManager.getInstance().getKeepPlayingGames(true)
            HorizontalAdapter(contentGames,
                TYPE_KEEP_PLAYING)
        }
        else{
            val contentGames = GameManager.getInstance().discoverGames
            HorizontalAdapter(contentGames,
                TYPE_DISCOVER_WEEKLY)
        }
    }

    override fun cancelTimer() {
        timer?.cancel()
        timer = null

        // Besides this holder's own countdown, the inner recycler is passed to
        // Timer.cancelAllTimerViews so its item views are covered as well.
        Timer.cancelAllTimerViews(horizontalRecycler)
    }

    override fun onBind() {
        super.onBind()

        when (type) {
            TYPE_KEEP_PLAYING -> { onBindKeepPlaying() }
            TYPE_DISCOVER_WEEKLY -> { onBindDiscoverWeekly() }
        }
    }

    private fun onBindKeepPlaying() {

        var setVisible = false

        // The keep-playing row is shown only while GameManager reports installs; the countdown and
        // made-for views stay hidden from construction either way.
        if(GameManager.getInstance().hasInstalls()) {
            setVisible = true
        }

        title.text = title.context.getString(R.string.keep_playing)

        // If false, make invisible
        if(!setVisible) {
            title.visibility = View.GONE
            horizontalRecycler.visibility = View.GONE
        }
        else {
            title.visibility = View.VISIBLE
            horizontalRecycler.visibility = View.VISIBLE
        }
    }

    private fun onBindDiscoverWeekly() {

        var setVisible = false

        if(GameManager.getInstance().hasDiscover()) {
            setVisible = true
        }

        title.text = title.context.getString(R.string.discover_weekly)
        val time = GameManager.getInstance().timeUntilNewPlaylist
        // A negative wait stops and drops any running timer and blanks the countdown, but
        // visibility still follows hasDiscover below.
        if(time < 0) {
            timer?.cancel()
            timer = null
            countDown.text = ""
        }
        else {
            // Cancel any existing timer before creating a new one
            timer?.cancel()
            // Replacing the timer without cancelling it would leave the old one writing into the
            // same countdown view.
            timer = CountDownFactory.timerFactory(view.context, countDown, time, view.context.getString(R.string.new_playlist), TimeStrings.timeUntilFinished(view.context, 0, false))
            timer?.start()
        }

        val user = UserManager.localUser()

        // With no local user the made-for text is left unchanged, which on a recycled holder may
        // be text from an earlier bind.
        if(user != null) {
            // Change discover weekly text
            madeFor.text = StringHelper.insertString(title.context.getString(R.string.made_for),
                user.name.uppercase(Locale.getDefault()))
        }
        // If false, make invisible
        if(!setVisible) {
            title.visibility = View.GONE
            horizontalRecycler.visibility = View.GONE
            countDown.visibility = View.GONE
            madeFor.visibility = View.GONE
        }
        else {
            title.visibility = View.VISIBLE
            horizontalRecycler.visibility = View.VISIBLE
            countDown.visibility = View.VISIBLE
            madeFor.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val BIG_SPACE = 6f

        const val TYPE_KEEP_PLAYING = 0
        const val TYPE_DISCOVER_WEEKLY = 1
    }
}
