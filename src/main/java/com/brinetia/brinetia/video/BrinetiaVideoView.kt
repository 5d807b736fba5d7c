/*
 * A WebView that embeds a Vimeo iframe and shows it while overlay views fade out, with a spinner
 * and dimmer standing in while the video buffers. setUpData sizes the view and loads the page,
 * which reports back through the JSInterface bridge named "Android". start and pause rebuild a
 * shared ValueAnimator that moves currFade toward 0 or 1 and copies it onto every registered fade
 * view. mBuffered and mFadeOn are shared with the bridge: a fade asked for before buffering ends
 * is held back until onBuffered runs it. A Timer keeps re-sending play until buffering is
 * reported, posting to the main thread through mHandler.
 */
package com.brinetia.brinetia.video

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.utils.ScreenUtils
import java.util.Timer
import java.util.TimerTask

@Deprecated("Video AB test feature is permanently disabled",
            ReplaceWith("MistplayS3VideoView"))
class BrinetiaVideoView(context: Context,
                        val vurl:String,
                        val fadeTime:Long,
                        val viewWidth:Int,
                        val viewHeight:Int):WebView(context)
{

    ///////////////////////////////////////////////////////////////////////////
    /// Constants
    ///////////////////////////////////////////////////////////////////////////

    companion object
    {
        // Reads the paused state first, so sending this again while the video already plays has no
        // effect; the repeat timer in play relies on that.
        const val PLAY_CODE =
            "javascript: player.getPaused().then(function(paused) {" +
                    "if (paused) {" +
                    "player.play()" +
                    "}" +
                    "}).catch(function(error) {});"

        const val PAUSE_CODE =
            "javascript: player.pause();"

        // Period and first delay, in milliseconds, of the play-retry task; the bridge's LOAD_DELAY
        // is also derived from it.
        const val REFRESH_DELAY = 300L

        // The video id from vurl is placed between HTML_P1 and HTML_P2 to build the full page.
        const val HTML_P1 =
            "<html>" +
                    "<body style='margin:0;padding:0;height:100%;width:100%;background-color:#000000'>" +
                    "<iframe style='height:100%;width:100%' " +
                    "src=\"https://player.vimeo.com/video/"

        const val HTML_P2 =
            "?loop=1" +
                    "&background=1" +
                    "&muted=0" +
                    "&app_id=YOUR_VIMEO_APP_ID\" " +
                    "width=\"640\" " +
                    "height=\"360\" " +
                    "frameborder=\"0\"" +

                    "webkitallowfullscreen " +

                    "mozallowfullscreen " +

                    "allowfullscreen>" +
                    "</iframe></body>" +
                    "<script src=\"https://player.vimeo.com/api/player.js\"></script>" +

                    "<script> var iframe = document.querySelector('iframe');" +
                    "var player = new Vimeo.Player(iframe);" +

                    "iframe.onload = function() { Android.onLoad() };" +

                    "var onBuffered = function() { Android.onBuffered() };" +
                    "player.on('bufferend', onBuffered);" +

                    "var onBufferStart = function() { Android.onBufferStart() };" +
                    "player.on('bufferstart', onBufferStart);" +
                    "</script>" +
                    "</html>"

        const val VIDEO_WIDTH  = 640
        const val VIDEO_HEIGHT = 360

        const val SPIN_SPEED = 1000L
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Properties
    ///////////////////////////////////////////////////////////////////////////

    var playButton:ImageView? = null
    var loader:ImageView? = null
    var dimmer:View? = null
    var backUp:TextView? = null
    /**
     * The repeating play-retry task; it is cancelled on pause, detach, destroy, and once buffering
     * is reported.
     */
    private var mTimerTask:TimerTask? = null

    var onFadeOutListener:(()->Unit)? = null
    var onLoadedListener:(()->Unit)? = null

    var playing = false

    /**
     * Alpha of the fade views, from 1 (shown) to 0 (hidden); kept between animations so a fade
     * that is cut off resumes from where it stopped.
     */
    var currFade = 1f

    private var fadeViews = mutableListOf<View>()
    private var mFader:ValueAnimator = ValueAnimator.ofFloat(1f,0f)
    /**
     * True while a fade-out was asked for but has not run yet, because buffering had not finished
     * when start was called.
     */
    private var mFadeOn = true
    private var mBuffered = false
    private var mLoaderStarted = false

    private val mSpinner:Animation = AnimationUtils.loadAnimation(context,R.anim.rotate)
    /**
     * Created on the thread that builds the view, so timer callbacks posted here run on that
     * thread.
     */
    private var mHandler = Handler()
    private val mTimer = Timer()

    ///////////////////////////////////////////////////////////////////////////
    /// Public Methods
    ///////////////////////////////////////////////////////////////////////////

    fun setUpData()
    {
        // Expects layoutParams to be set before this call, because adjustView writes its width and
        // height directly.
        if (vurl != "" && canPlayVideo())
        {
            adjustView()

            webChromeClient = WebChromeClient()

            settings.javaScriptEnabled = true

            // The name "Android" must match the object the page script calls.
            addJavascriptInterface(JSInterface(this),"Android")

            loadData(
                "$HTML_P1$vurl$HTML_P2","text/html","UTF-8"
            )
        }
    }

    fun addFadeView(view:View)
    {
        fadeViews.add(view)
    }

    fun clearFadeViews()
    {
        fadeViews.clear()
    }

    fun startLoader()
    {
        // Stops a second start from restarting the spin animation while the loader is already
        // shown.
        if (mLoaderStarted) { return }
        mLoaderStarted = true

        // The spin animation is skipped under tests, but the loader and dimmer are still made
        // visible.
        if (!CommunicationManager.isRunningTest())
            loader?.startAnimation(mSpinner)
        loader?.visibility = View.VISIBLE
        dimmer?.visibility = View.VISIBLE
        id = R.id.brinetia_video
    }

    /**
     * Resets mLoaderStarted so that a later startLoader can show the loader again.
     */
    private fun endLoader()
    {
        mLoaderStarted = false
        mSpinner.cancel()
        loader?.animation = null
        loader?.visibility = View.INVISIBLE
        dimmer?.visibility = View.INVISIBLE
    }

    fun canPlayVideo():Boolean
    {
        return if (vurl == "")
        {
            false
        } 
        else {
            false
        }
    }

    fun start(withFade:Boolean = true)
    {
        if (!playing && canPlayVideo())
        {
            playing = true

            mFadeOn = withFade

            if (vurl == "")
                backUp?.visibility = View.VISIBLE
            else
                backUp?.visibility = View.INVISIBLE

            // A new animator is built from the current alpha. With fadeTime 1000 and currFade 0.4,
            // it goes from 0.4 to 0 over 400 ms, so the speed stays the same after an interrupted
            // fade.
            mFader.cancel()
            mFader = ValueAnimator.ofFloat(currFade,0f).apply {
                duration = (fadeTime * currFade).toLong()
                repeatCount = 0
                addUpdateListener {
                    currFade = it.animatedValue as Float
                    for (v in fadeViews)
                        v.alpha = currFade
                }
            }

            mSpinner.setDuration(SPIN_SPEED)
            mSpinner.interpolator = LinearInterpolator()
            playButton?.visibility = View.INVISIBLE
            id = R.id.brinetia_video

            if (vurl != "")
            {
                play()

                // The loader is shown only while the video has not yet buffered.
                if (!mBuffered)
                    startLoader()
            }

            // Fades at once only if already buffered or there is no url; otherwise mFadeOn leaves
            // the fade to onBuffered.
            if (withFade && (mBuffered || vurl=="")) {
                onFadeOutListener?.invoke()
                mFader.start()
            }
        }
    }

    @JvmOverloads
    fun pause(withFade:Boolean = true, withButton:Boolean = true)
    {
        // Runs before the playing check, so the loader is hidden even when pause is called while
        // not playing.
        endLoader()

        if (playing && canPlayVideo())
        {
            mTimerTask?.cancel()

            playing = false

            mFadeOn = withFade

            if (vurl == "")
                backUp?.visibility = View.VISIBLE
            else
                backUp?.visibility = View.INVISIBLE

            mFader.cancel()
            mFader = ValueAnimator.ofFloat(currFade,1f).apply {
                // The duration scales with the distance left: from currFade 0.4 back to 1 with
                // fadeTime 1000 takes 600 ms.
                duration = (fadeTime * (1f-currFade)).toLong()
                repeatCount = 0
                addUpdateListener {
                    currFade = it.animatedValue as Float
                    for (v in fadeViews)
                        v.alpha = currFade
                }
            }

            if (withButton)
            {
                playButton?.visibility = View.VISIBLE
            }

            if (withFade && (mBuffered || vurl=="")) {
                mFader.start()
            }

            if (vurl != "")
                // Sent last, after the overlay state is set.
                loadUrl(PAUSE_CODE)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Private Methods
    ///////////////////////////////////////////////////////////////////////////

    override fun destroy()
    {
        mTimerTask?.cancel()
        // After Timer.cancel, any further scheduleAtFixedRate on this Timer throws
        // IllegalStateException, so play must not run after destroy.
        mTimer.cancel()
        super.destroy()
    }

    /**
     * Only the task is cancelled here, not mTimer, so the view can schedule again if it is
     * attached again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mFader.cancel()
        mTimerTask?.cancel()
        endLoader()
    }

    private fun adjustView()
    {
        // VIDEO_WIDTH / VIDEO_HEIGHT
        val videoRatio = 1.7777778f

        val screenW = ScreenUtils.getScreenWidthPixels(context) - ScreenUtils.getPixels(context,viewWidth)
        val desiredH = ScreenUtils.getPixels(context,viewHeight)

        // Compares the space available with the video shape and crops the overflow around the
        // center. Example: available width 1080 px and height 800 px give a ratio of 1.35, below
        // 1.78, so the height stays 800, the width becomes 1422 and leftMargin is -171. With equal
        // ratios neither branch runs and the layout is left unchanged.
        val widthBasedRatio = screenW.toFloat() / desiredH.toFloat()

        val finalW:Int
        val finalH:Int

        if (videoRatio > widthBasedRatio)
        {
            finalH = desiredH
            finalW = (videoRatio * desiredH.toFloat()).toInt()

            layoutParams.width  = finalW
            layoutParams.height = finalH

            val p = layoutParams
            if (p is RelativeLayout.LayoutParams)
                p.leftMargin= (-((finalW - screenW)/2))
        }
        else if(videoRatio < widthBasedRatio)
        {
            finalW = screenW
            finalH = (finalW.toFloat() / videoRatio).toInt()

            layoutParams.height = finalH
            layoutParams.width = finalW

            val p = layoutParams
            if (p is RelativeLayout.LayoutParams)
                // A negative top margin moves the taller video up by half the overflow, keeping it
                // centered vertically.
                p.topMargin= (-((finalH - desiredH)/2))
        }
    }

    private fun play()
    {
        // Calls super.loadUrl directly; later retries use this view's loadUrl.
        super.loadUrl(PLAY_CODE)

        mTimerTask?.cancel()
        // Runs on the Timer thread, so the WebView calls are posted to mHandler. Every 300 ms it
        // sends pause and then play, until mBuffered becomes true.
        val task = object :TimerTask()
        {
            override fun run() {
                mHandler.post(
                    object : Runnable
                    {
                        override fun run()
                        {
                            loadUrl(PAUSE_CODE)
                            loadUrl(PLAY_CODE)

                            if (mBuffered)
                                mTimerTask?.cancel()
                        }
                    }
                )
            }
        }
        mTimerTask = task
        mTimer.scheduleAtFixedRate(task,REFRESH_DELAY,REFRESH_DELAY)
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Inner Classes
    ///////////////////////////////////////////////////////////////////////////

    private class JSInterface(val videoView:BrinetiaVideoView)
    {
        companion object
        {
            const val LONG_DELAY = 500L
            // 300 * 2 / 3 in Long arithmetic, which is 200 ms.
            const val LOAD_DELAY = (REFRESH_DELAY * 2L / 3L)
        }

        /**
         * The bridge methods run off the main thread, so each of them hands its work to this
         * handler or to the view's post.
         */
        val mHandler = Handler()

        @Suppress("UNUSED")
        @JavascriptInterface
        fun onBufferStart()
        {
            // Delayed by 200 ms so that a bufferend arriving soon after can clear this through
            // removeCallbacksAndMessages before the loader appears.
            mHandler.postDelayed(
                object : Runnable
                {
                    override fun run()
                    {
                        // Checked when the delay ends, because pause or buffering may have
                        // happened in the meantime.
                        if (videoView.playing && !videoView.mBuffered)
                            videoView.startLoader()
                    }
                }
                ,LOAD_DELAY
            )
        }

        @Suppress("UNUSED")
        @JavascriptInterface
        fun onBuffered()
        {
            // Drops pending loader posts from onBufferStart and any earlier onBuffered posts, so
            // only the latest buffering result takes effect.
            mHandler.removeCallbacksAndMessages(null)
            videoView.mTimerTask?.cancel()

            // After 200 ms, sends play once more in case the retry pauses left the player stopped.
            mHandler.postDelayed(
                object : Runnable
                {
                    override fun run()
                    {
                        if (videoView.playing)
                        {
                            videoView.mTimerTask?.cancel()
                            videoView.loadUrl(PLAY_CODE)
                        }
                    }
                }
            ,LOAD_DELAY)

            // After 500 ms, runs the fade held back since start, then marks the video buffered and
            // hides the loader. mFadeOn is cleared first so this fade runs only once.
            mHandler.postDelayed(
                object : Runnable
                {
                    override fun run() {

                        if (videoView.playing && videoView.mFadeOn)
                        {
                            videoView.mFadeOn = false
                            videoView.onFadeOutListener?.invoke()
                            videoView.mFader.start()
                        }

                        videoView.mBuffered = true
                        videoView.mTimerTask?.cancel()
                        videoView.endLoader()

                    }
                }
                ,LONG_DELAY)
        }

        @Suppress("UNUSED")
        @JavascriptInterface
        fun onLoad()
        {
            // Posted so that the listener runs on the view's thread and not on the bridge thread.
            videoView.post{
                videoView.onLoadedListener?.invoke()
            }
        }
    }
}
