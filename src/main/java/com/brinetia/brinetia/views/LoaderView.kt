/*
 * Shows a spinning image only when loading lasts longer than delay. show schedules a delayed
 * start, and cancel hides the view and clears mLoadStarted. The delayed task checks that flag, so
 * a cancel before the delay elapses keeps the spinner from appearing.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.CommunicationManager

/**
 * View that shows a rotating loader icon after a delay.
 *
 */
class LoaderView(context: Context, attrs: AttributeSet): AppCompatImageView(context, attrs) {
    var delay: Long = 100
    /**
     * Guards against repeated show calls scheduling more than one start while one is pending or
     * running.
     */
    private var mLoadStarted = false
    private var mAnimation: Animation? = AnimationUtils.loadAnimation(context, R.anim.rotate)

    // cancels the animation
    fun cancel() {
        mLoadStarted = false
        visibility = GONE
        clearAnimation()
    }

    // shows the animation after the delay
    fun show() {
        // Nothing is scheduled when CommunicationManager.isRunningTest() returns true.
        if(!mLoadStarted && context != null && !CommunicationManager.isRunningTest()) {
            mLoadStarted = true
            // A Handler built without a looper uses the calling thread's looper, so show must be
            // called on a thread that has one, such as the main thread.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    if(!mLoadStarted) {
                        return
                    }
                    mAnimation?.duration = 1000
                    mAnimation?.interpolator = LinearInterpolator()
                    visibility = VISIBLE
                    mAnimation?.let {
                        startAnimation(it)
                    }
                }
            }, delay)
        }
    }
}
