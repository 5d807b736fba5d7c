/*
 * Shows install tips as a horizontal strip of panels, each one screen wide, that slide in from the
 * right, one panel per tip. setUpAnimation must run first: it parks the strip off screen, builds
 * the view model and observes its current tip. Each tip emitted inflates a panel, logs analytics,
 * appends the panel and then animates the strip one screen width to the left. viewingTips and
 * doneViewingTips start and stop the view model's rotation.
 */
package com.brinetia.brinetia.tips

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils

class InstallTipsView(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Id of the tip shown before the newest one; empty means no earlier tip in this viewing run,
     * so no viewed event is logged for it.
     */
    private var prevTipId = ""
    /**
     * Set in setUpAnimation; calling viewingTips or doneViewingTips before that throws because
     * this is still uninitialized.
     */
    private lateinit var tipsViewModel: InstallTipsViewModel

    /**
     * A tip counts as viewed only when the next tip replaces it, so the previous id gets its
     * viewed event before the new tip's displayed event.
     */
    private fun sendAnalytics(newTip: TipsModel.TipData) {
        if (prevTipId.isNotEmpty())
            Analytics.logEvent("TIP_VIEWED_${prevTipId}", context)

        prevTipId = newTip.id

        Analytics.logEvent("TIP_DISPLAYED_${newTip.id}", context)
    }

    private fun setUpBasics(newTipView: View, newTip: TipsModel.TipData, screenWidth: Int) {
        newTipView.findViewById<BrinetiaTextView>(R.id.tipText).text =
            context.getString(R.string.install_tip_prefix) + newTip.text

        // Each panel is exactly one screen wide, so the screen-width step in the slide animation
        // moves the strip by one panel.
        newTipView.layoutParams.width = screenWidth
        addView(newTipView)
    }

    private fun setUpImageAndAnimation(newTipView: View, newTip: TipsModel.TipData, screenWidth: Int) {
        val newTipImage = newTipView.findViewById<ImageView>(R.id.tipImage)
        // The casts assume the parent is a RelativeLayout; the starting margin is captured once so
        // every animation frame offsets from the same base.
        val startingMargin = (layoutParams as RelativeLayout.LayoutParams).marginStart

        //Now have two views on the screen
        (layoutParams as RelativeLayout.LayoutParams).width = width + screenWidth

        //Animation from full screen view to two-view
        val animation = ValueAnimator.ofInt(0, screenWidth)
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = ANIMATION_DURATION
        // On a 1080-pixel screen, the first tip moves the margin from 1080 to 0, and the next tip
        // moves it from 0 to -1080, bringing the second panel into view.
        animation.addUpdateListener { valueAnimator ->
            (layoutParams as RelativeLayout.LayoutParams).marginStart =
                    startingMargin - (valueAnimator.animatedValue as Int)
        }

        // The slide is started from the callback given to the image loader, not right away.
        ImageHelper.displayImageFromUrl(newTip.url, newTipImage) {
            animation.start()
        }
    }

    fun doneViewingTips() {
        tipsViewModel.doneViewingTips()
        // Clearing the id keeps the next viewing run from logging a viewed event for this run's
        // last tip.
        prevTipId = ""
    }

    fun setUpAnimation(lifecycleOwner: LifecycleOwner) {
        val screenWidth = ScreenUtils.getScreenWidthPixels(context)
        //Places tips off screen - they will animate in
        (layoutParams as RelativeLayout.LayoutParams).marginStart = screenWidth

        // LiveData hands the observer its current value once the owner is active, so the view
        // model's initial tip produces the first panel.
        val currentDataObserver = Observer<TipsModel.TipData> { newTip ->
            val newTipView = LayoutInflater.from(context).inflate(R.layout.item_install_tip,
                this@InstallTipsView, false)
            sendAnalytics(newTip)
            setUpBasics(newTipView, newTip, screenWidth)
            setUpImageAndAnimation(newTipView, newTip, screenWidth)
        }

        tipsViewModel = InstallTipsViewModel(context, TipsModel, FeatureManager.getFeature(
            "install_tips"))

        tipsViewModel.currentTip.observe(lifecycleOwner, currentDataObserver)
    }

    fun viewingTips() {
        tipsViewModel.viewingTips()
    }

    companion object {
        private const val ANIMATION_DURATION = 1000L
    }
}
