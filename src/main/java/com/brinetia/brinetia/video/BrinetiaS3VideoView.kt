/*
 * A VideoView that streams a remote video into a scaled area, fading a set of overlay views out
 * while it plays and back in when it pauses. setUpData must run first: it sizes the view,
 * registers the prepared and completion listeners and sets the URI. Playback counts as ready only
 * once mBuffered is set, PLAY_DELAY ms after preparation. Until then, startVideo only schedules
 * the spinner overlay. currFade and mFader are shared by both fade directions, so each new fade
 * continues from wherever the previous one stopped.
 */
package com.brinetia.brinetia.video

import android.animation.ValueAnimator
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils

class BrinetiaS3VideoView(
        context: Context,
        private val vurl: String,
        private val fadeTime: Long,
        private val viewWidth: Int,
        private val viewHeight: Int,
        private val isBottomSheet: Boolean
) : VideoView(context) {
    /**
     * Overlay alpha that the fades drive: 1 means overlays fully shown, 0 means hidden while
     * playing.
     */
    var currFade = 1.0f
    var muted = false
    var playBeforeLoad = false
    var playing = false
    var onFadeOutListener: (() -> Unit)? = null
    var onLoadedListener: (() -> Unit)? = null

    private var fadeViews = mutableListOf<View>()

    private var mLoaderStarted = false
    private var mFadeOn = true
    /**
     * Replaced on every start or pause, so cancel() always targets the fade currently running.
     */
    private var mFader = ValueAnimator.ofFloat(1.0f, 0.0f)
    var playButton: ImageView? = null
    var muteButton: ImageView? = null
    var backUp: TextView? = null
    var loader: ImageView? = null
    var dimmer: View? = null
    private val mSpinner: Animation = AnimationUtils.loadAnimation(context, R.anim.rotate)
    /**
     * Set only by the delayed prepared callback; gates startVideo and suppresses the spinner.
     */
    private var mBuffered = false
    private var mHandler: Handler = Handler()

    companion object {
        const val PLAY_DELAY: Long = 500
        const val SPIN_SPEED: Long = 1000
        const val SHOW_SPINNER_DELAY: Long = 3000
        const val VIDEO_WIDTH: Int = 640
        const val VIDEO_HEIGHT: Int = 360
    }



    /**
     * All four conditions must hold; the first passes for URLs with a fixed prefix or whenever
     * backUp has been assigned, so assigning backUp changes the result.
     */
    fun canPlayVideo(): Boolean {
        return ((vurl.contains("http://assets.media.example/assets/tp/videos/") || backUp != null)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && FeatureManager.checkEnabled("s3_video")
                && !isBottomSheet
                )
    }

    private fun loadUrl() {
        if (!canPlayVideo()) {
            return
        }
        this.setVideoURI(Uri.parse(vurl))
    }

    private fun adjustView() {
        val windowWidthMinusSidePadding: Int = ScreenUtils.getScreenWidthPixels(context) - ScreenUtils.getPixels(context, viewWidth)
        val windowHeightMinusPadding: Int = ScreenUtils.getPixels(context, viewHeight)
        // Example: a 1000x500 px area gives 2.0, wider than 640/360 ≈ 1.778, so the second branch
        // sets height 1000/1.778 ≈ 562 and width 1000; an exactly equal ratio leaves layoutParams
        // untouched.
        val aspectRatio: Float = (windowWidthMinusSidePadding /windowHeightMinusPadding.toFloat())
        if (VIDEO_WIDTH / VIDEO_HEIGHT.toFloat() > aspectRatio) {
            // Area is narrower than the video: fill the height and let the width overflow
            layoutParams.width =  (windowHeightMinusPadding * (VIDEO_WIDTH / VIDEO_HEIGHT.toFloat())).toInt()
            layoutParams.height = windowHeightMinusPadding
        } else if (VIDEO_WIDTH / VIDEO_HEIGHT.toFloat() < aspectRatio) {
            // Area is wider than the video: fill the width and let the height overflow
            layoutParams.height = (windowWidthMinusSidePadding /(VIDEO_WIDTH / VIDEO_HEIGHT.toFloat())).toInt()
            layoutParams.width = windowWidthMinusSidePadding
        }
    }

    private fun endLoader() {
        // Guard makes repeated calls harmless, since pause, start and detach all call this.
        if (!mLoaderStarted) {
            return
        }
        mLoaderStarted = false
        mSpinner.cancel()
        loader?.setAnimation(null)
        loader?.visibility = View.INVISIBLE
        dimmer?.visibility = View.INVISIBLE
    }

    private fun setAudioMuted(mp: MediaPlayer, muted: Boolean) {
        val mute2 = if (muted) 0f else 1f
        // A MediaPlayer in the wrong state throws here; the failure is reported to Analytics
        // instead of propagating.
        try {
            mp.setVolume(mute2, mute2)
        } catch (e: IllegalStateException) {
            val data = Bundle()
            data.putString("EXCEPTION", e.message)
            data.putString("API", "setVolume")
            Analytics.logEvent("ILLEGAL_STATE_EXCEPTION", data, context)
        }
    }

    fun setUpData() {
        if (vurl == "" || !canPlayVideo()) {
            return
        }
        adjustView()
        // Playback always starts muted, and the mute button's handler captures this MediaPlayer to
        // toggle volume and swap its icon.
        setOnPreparedListener { mp: MediaPlayer ->
            mHandler.postDelayed({
                mBuffered = true
                onLoadedListener?.invoke()
            }, PLAY_DELAY)
            muted = true
            setAudioMuted(mp, muted)
            muteButton?.setImageResource(R.drawable.icon_volume_off)
            muteButton?.setOnClickListener { view: View ->
                muted = !muted
                setAudioMuted(mp, muted)
                (view as? ImageView)?.setImageResource(if (muted) R.drawable.icon_volume_off else R.drawable.icon_volume_on)
            }
        }
        // At the end, the video rewinds to the start and pauses with the default fade and play
        // button.
        setOnCompletionListener {
            this.seekTo(0)
            pauseVideo()
        }
        loadUrl()
    }

    fun startLoader() {
        // The flags are checked again inside the delayed task because playback or buffering may
        // finish during the SHOW_SPINNER_DELAY wait.
        if (mLoaderStarted || playing || mBuffered) {
            return
        }
        Handler().postDelayed({
            if (playing || mBuffered) return@postDelayed
            mLoaderStarted = true
            playButton?.visibility = View.INVISIBLE
            loader?.startAnimation(mSpinner)
            loader?.visibility = View.VISIBLE
            dimmer?.visibility = View.VISIBLE
            this.id = R.id.brinetia_video
        }, SHOW_SPINNER_DELAY)
    }

    fun pauseVideo(withFade: Boolean = true, withButton: Boolean = true, forceFade: Boolean = false) {
        endLoader()
        // forceFade lets a caller restore the overlays even when the video is not marked as
        // playing.
        if ((playing || forceFade) && canPlayVideo()) {
            this.playing = false
            mFadeOn = withFade
            backUp?.visibility = TextView.INVISIBLE
            mFader.cancel()
            mFader = ValueAnimator.ofFloat(currFade, 1f)
            // Duration scales with the remaining distance: with fadeTime 1000 and currFade 0.4,
            // the fade back to 1 takes 600 ms.
            mFader.duration = (fadeTime * (1 - currFade)).toLong()
            mFader.repeatCount = 0
            mFader.addUpdateListener { updatedAnimation: ValueAnimator ->
                this.currFade = updatedAnimation.animatedValue as Float
                fadeViews.forEach { it.alpha = this.currFade }
            }
            if (withButton) {
                playButton?.visibility = View.VISIBLE
            }
            if (withFade && (mBuffered || vurl == "")) {
                mFader.start()
            }
            this.pause()
        } else {
            // Reached when the video was not playing or cannot play, so the backup text is shown
            // instead.
            backUp?.visibility = View.VISIBLE
        }
    }

    fun startVideo(withFade: Boolean = true) {
        // Before buffering completes, the request is only recorded and the delayed spinner
        // scheduled; nothing starts playing here.
        if (!mBuffered) {
            this.playBeforeLoad = true
            this.startLoader()
            return
        }
        if (!playing && canPlayVideo()) {
            this.playing = true
            mFadeOn = withFade
            endLoader()
            backUp?.visibility = TextView.INVISIBLE
            mFader.cancel()
            mFader = ValueAnimator.ofFloat(currFade, 0f)
            // Example: with fadeTime 1000 and currFade 0.4, the fade to 0 takes 400 ms.
            mFader.duration = (fadeTime * currFade).toLong()
            mFader.repeatCount = 0
            mFader.addUpdateListener { updatedAnimation ->
                this@BrinetiaS3VideoView.currFade = updatedAnimation.animatedValue as Float
                fadeViews.forEach { it.alpha = this.currFade }
            }
            mSpinner.duration = SPIN_SPEED
            mSpinner.interpolator = LinearInterpolator()
            playButton?.visibility = View.INVISIBLE
            this.id = R.id.brinetia_video
            this.start()
            // mBuffered is already true past the early return, so this depends only on withFade.
            if (withFade && (mBuffered || vurl == "")) {
                onFadeOutListener?.invoke()
                mFader.start()
            }
        } else {
            backUp?.visibility = View.VISIBLE
        }
    }

    fun destroy() {
        this.stopPlayback()
    }

    fun addFadeView(v: View) {
        fadeViews.add(v)
    }

    fun clearFadeViews() {
        fadeViews.clear()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops the update listener from writing alpha to overlay views after the video
        // leaves the window.
        mFader.cancel()
        endLoader()
    }
}
