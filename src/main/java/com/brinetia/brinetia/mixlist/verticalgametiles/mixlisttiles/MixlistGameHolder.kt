/*
 * Binds a game to a mixlist tile. A press-and-hold turns into a video preview, and a short tap
 * opens the game's details. onBind fills the title, category label and artwork, then attaches a
 * fresh MixlistGameTouchListener to the shrink layout. On touch down that listener waits
 * PRESS_TIME, then builds the video view through setUpVideo and starts it through startVideo,
 * where pressStarted and showVid decide whether the loader spins or onVideoStart fires. Up and
 * cancel stop the timer and pause playback, and destroyVideo or onRecycle tear the video down when
 * the tile is reused.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles.mixlisttiles

import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.video.BrinetiaVideoView
import com.brinetia.brinetia.views.Shrinkable
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

import java.util.Locale

abstract class MixlistGameHolder(view: View): GameRowViewHolder(view) {
    private var shrinkLayout: ShrinkableConstraintLayout = view.findViewById(R.id.game_item_shrink)
    private val gameImageView: ImageView = view.findViewById(R.id.game_item_background)
    private val videoHolder: RelativeLayout = view.findViewById(R.id.video_holder)
    private val videoLoader: ImageView = view.findViewById(R.id.video_loader)
    private val backUp: TextView = view.findViewById(R.id.game_item_no_preview)
    private val category: TextView = view.findViewById(R.id.game_item_category)
    private val gameTitle: TextView = view.findViewById(R.id.game_item_name)
    private var videoView: BrinetiaVideoView? = null

    /**
     * Extra listeners that receive every touch event before the tile's own handling; their return
     * values are ignored.
     */
    private val mOnTouchListeners: ArrayList<View.OnTouchListener>
    /**
     * True from the moment the hold delay expires until the finger lifts or the gesture is
     * cancelled; startVideo shows nothing while it is false.
     */
    private var pressStarted = false

    /**
     * Called with the video view once a held tile has a video ready to show.
     */
    var onVideoStart: ((BrinetiaVideoView) -> Unit)? = null

    /**
     * showVid is false while a video URL is still loading and becomes true once it has loaded, or
     * at once when there is no URL. firstPress is true once setUpVideo has built a video for the
     * current binding, so a later hold reuses it instead of rebuilding.
     */
    private var showVid = false
    private var firstPress = false

    init {
        mOnTouchListeners = ArrayList()
        videoLoader.visibility = View.INVISIBLE
        // Unshrinking on cancel starts off, is switched off again on every touch down, and is only
        // switched on by onCancel for a cancelled press that is not playing.
        shrinkLayout.setUnshrinkOnCancel(false)
        shrinkLayout.setShrinkView(view.findViewById<ViewGroup>(R.id.game_item_bottom_black))
    }

    /**
     * Clearing firstPress makes the next hold build a new video, and the view is detached from the
     * holder before it is destroyed.
     */
    fun destroyVideo() {
        firstPress = false
        videoHolder.removeAllViews()
        videoView?.destroy()
    }

    private fun setUpImage(game: Game) {
        // setUpVideo registers this image as a fade view, so the alpha is restored and the old
        // drawable cleared before loading art for a new game.
        gameImageView.alpha = 1f
        gameImageView.setImageDrawable(null)

        // A non-empty mixHigh URL wins; otherwise the best fit from imgList for MIXLIST_RATIO is
        // used, and an empty or null list leaves the image blank.
        val mixHigh = game.mixHigh ?: ""
        if (mixHigh != "") {
            ImageHelper.displayImageFromUrl(game.mixHigh, gameImageView)
        } else {
            val imgList = game.imgList
            if (imgList != null) {
                if (imgList.isNotEmpty()) ImageHelper.insertBestFit(gameImageView, imgList, MIXLIST_RATIO, 1)
            }
        }
    }

    protected open fun setUpText(game: Game) {
        gameTitle.text = game.title.uppercase(Locale.getDefault())
        // New games show the new-arrival label in the accent colour; the click handler in onUp
        // later switches it back to the category.
        if (game.isNew) {
            category.text = category.context.getString(R.string.new_arrival)
            category.setTextColor(view.context.getAttrColor(R.attr.gameAccent))
        } else {
            category.text = game.category.uppercase(Locale.getDefault())
            category.setTextColor(view.context.getAttrColor(R.attr.colorSecondaryText))
        }
        // A fresh binding has no video built yet.
        firstPress = false
    }

    protected open fun setUpVideo(game: Game) {
        // Any earlier video is torn down first, which also leaves firstPress false until the end
        // of this method.
        destroyVideo()

        videoView = BrinetiaVideoView(view.context, game.videoURL, FADE_TIME, 1, 1)
        videoView?.apply {
            loader = videoLoader
            this.backUp = this@MixlistGameHolder.backUp
            clearFadeViews()
            addFadeView(gameImageView)
            // On fade-out the shrink layout gets RESIZE_DELAY and is forced undimmed, and the play
            // is logged with the game's bundle.
            onFadeOutListener = {
                shrinkLayout.setResizeDelay(RESIZE_DELAY)
                shrinkLayout.forceUndim()
                Analytics.logEvent("MIXLIST_GAME_VIDEO_PLAY", game.gameBundle)
            }
        }

        val videoURL = game.videoURL ?: ""
        // With no URL there is nothing to wait for, so showVid is set at once. Otherwise it stays
        // false until onLoadedListener fires and retries startVideo, which only shows the video if
        // the press is still held.
        if (videoURL == "") {
            showVid = true
        } else {
            showVid = false
            videoView?.onLoadedListener = {
                showVid = true
               startVideo(game)
            }
            videoHolder.addView(videoView as View)
            videoView?.setUpData()
            // The cast relies on addView having just attached the video to the RelativeLayout
            // holder.
            val params = videoView?.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            videoView?.layoutParams = params
        }

        firstPress = true
    }

    /**
     * Works in two stages. While the video is still loading and the press is held, only the loader
     * starts. Once showVid is true and the press is held, onVideoStart receives the view.
     * onLoadedListener calls this again, so a press that outlasts loading reaches the second
     * stage.
     */
    private fun startVideo(game: Game) {
        if (!showVid) {
            if (pressStarted && videoView?.canPlayVideo() == true && (game.videoURL ?: "") != "") {
                videoView?.apply {
                    startLoader()
                }
            }
        }
        if (showVid && pressStarted) {
            videoView?.apply {
                onVideoStart?.invoke(this)
                Analytics.logEvent("MIXLIST_GAME_VIDEO_LOAD", game.gameBundle)
            }
        }
    }

    /**
     * One instance is added on each bind; it keeps the game and reaches into the holder's private
     * state.
     */
    private class MixlistGameTouchListener(val game: Game, val gameHolder: MixlistGameHolder) : View.OnTouchListener {
        /**
         * Handler() with no argument uses the looper of the creating thread, so vidPlayer runs on
         * the thread that bound the tile.
         */
        var handler = Handler()
        var touchTime: Long = 0

        /**
         * Runs when a press lasts the hold delay: marks the press as held, builds the video only
         * if this binding has none yet, then tries to start it.
         */
        val vidPlayer: Runnable = object : Runnable {
            override fun run() {
                gameHolder.pressStarted = true
                if (!gameHolder.firstPress) gameHolder.setUpVideo(game)
                gameHolder.startVideo(game)
            }
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            for (listener in gameHolder.mOnTouchListeners) {
                listener.onTouch(v, event)
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    gameHolder.shrinkLayout.setUnshrinkOnCancel(false)
                    gameHolder.shrinkLayout.setOnClickListener(null)

                    // Test runs wait 3000 ms instead of PRESS_TIME. touchTime is read in onUp to
                    // tell a tap from a hold.
                    handler.postDelayed(vidPlayer, if (CommunicationManager.isRunningTest()) 3000L else PRESS_TIME)
                    touchTime = System.currentTimeMillis()
                    Analytics.logEvent("MIXLIST_GAME_TOUCH", game.gameBundle)
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A cancel during playback is ignored, so a running preview keeps playing.
                    if (gameHolder.videoView?.playing == true) return true
                    onCancel(handler)
                }

                MotionEvent.ACTION_UP -> {
                    v.performClick()
                    onUp(game, handler)
                }
            }
            return true
        }

        private fun onCancel(handler: Handler) {
            gameHolder.shrinkLayout.setUnshrinkOnCancel(true)
            // Removing every pending message stops vidPlayer if the hold had not yet reached the
            // delay.
            handler.removeCallbacksAndMessages(null)
            gameHolder.videoView?.pause()
            gameHolder.pressStarted = false
        }

        private fun onUp(game: Game, handler: Handler) {
            handler.removeCallbacksAndMessages(null)
            gameHolder.videoView?.pause()
            gameHolder.pressStarted = false

            var pressTime = PRESS_TIME
            if (CommunicationManager.isRunningTest()) {
                pressTime = 3000L
            }

            // Returning here leaves no click listener, so this press does not open details.
            if ((game.videoURL ?: "") == "" && gameHolder.videoView?.playing == true) return
            // Example: with PRESS_TIME 300, a 250 ms tap passes (250 > 299 is false) and installs
            // the click listener, while a 400 ms hold on a playable video returns here.
            if (gameHolder.videoView?.canPlayVideo() == true && System.currentTimeMillis() - touchTime > pressTime - 1L) return

            // ACTION_DOWN clears this listener each time, so it lasts only from a qualifying tap
            // until the next press.
            gameHolder.shrinkLayout.setOnClickListener(OneTimeClickListener {
                gameHolder.destroyVideo()
                val bundle = Bundle().apply {
                    putString("PID", game.packageNumber)
                }
                Analytics.logEvent("MIXLIST_PICK_GAME", bundle)
                CommunicationManager.getInstance().incrementGameDetailsView(it.context, game.offerId, game.packageNumber, game.networkId, "mixlist")
                GameManager.getInstance().removeNew(game.packageNumber)

                // After 3000 ms the category label goes from new-arrival back to the plain
                // category, matching removeNew above, without a rebind.
                Handler().postDelayed({
                    gameHolder.category.apply {
                        text = game.category.uppercase(Locale.getDefault())
                        setTextColor(it.context.getAttrColor(R.attr.colorSecondaryText))
                    }
                }, 3000)

                GameDetails.startActivity(it.context, game)
            })
        }
    }

    protected fun currentVideoView(): BrinetiaVideoView? {
        return videoView
    }

    fun addTouchListener(listener: View.OnTouchListener) {
        mOnTouchListeners.add(listener)
    }

    fun clearTouchListeners() {
        mOnTouchListeners.clear()
    }

    /**
     * With a null item nothing below runs; each non-null bind resets the shrink layout and then
     * adds a new touch listener for this game.
     */
    override fun onBind(item: Game?) {
        super.onBind(item)
        item?.let { game ->
            setUpText(game)
            setUpImage(game)
            shrinkLayout.apply {
                isClickable = true
                reset()
                addOnTouchListener(MixlistGameTouchListener(game, this@MixlistGameHolder))
            }
        }
    }

    /**
     * The video and image are released before the base class recycles the holder.
     */
    override fun onRecycle() {
        destroyVideo()
        gameImageView.setImageDrawable(null)
        ImageLoader.unloadImage(gameImageView)
        super.onRecycle()
    }

    fun getShrinkLayout(): Shrinkable {
        return shrinkLayout
    }

    companion object {
        /**
         * MIXLIST_RATIO goes to insertBestFit and FADE_TIME to the video view. PRESS_TIME is both
         * the hold before a preview and the tap cutoff in onUp, and RESIZE_DELAY is applied on
         * fade-out.
         */
        private const val MIXLIST_RATIO = 3f
        private const val FADE_TIME = 200L
        private const val PRESS_TIME = 300L
        private const val RESIZE_DELAY = 150L
    }
}
