/*
 * Fills a loyalty progress widget from a LoyaltyStatus and a LoyaltyStatusRenderer, with the
 * renderer supplying every value and drawable that is shown. renderProgressBar is the entry point:
 * it animates the bar, fills the description and the optional benefit text, lays out the hex
 * markers through setUpHexes, and optionally wires an info dialog. The onLightBackground flag
 * swaps in the light-background drawable, text colours and icon. Views are only ever made visible
 * here and never hidden again.
 */
package com.brinetia.brinetia.loyaltystatus

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.views.EndowedProgressBar
import kotlin.math.ceil

class LoyaltyProgressBar(context: Context, val attrs: AttributeSet) : ConstraintLayout(
        context, attrs), MainView {

    /**
     * Nothing is set up here; all view work happens in renderProgressBar.
     */
    override fun onCreate() {}

    fun renderProgressBar(status: LoyaltyStatus, renderer: LoyaltyStatusRenderer,
                          showBenefit: Boolean, showInfo: Boolean, onLightBackground: Boolean) {

        findViewById<EndowedProgressBar>(R.id.loyalty_status_progress_bar).apply {
            max = renderer.loyaltyMaxProgress
            // An ObjectAnimator given one value reads the start from the current property, so
            // resetting to 0 makes each render animate up from empty.
            progress = 0
            if(onLightBackground){
                progressDrawable = context.createDrawable(R.drawable.progress_bar_default)
            }
            // The target is the ceiling of the larger of minValue and the current progress, so a
            // tiny value still shows a visible sliver. For example, minValue 5.0 with progress 2.3
            // gives 5, while progress 12.2 gives 13.
            ObjectAnimator.ofInt(this, "progress",
                    ceil(maxOf(this.minValue, renderer.loyaltyCurrentProgress)).toInt()).apply {
                duration = 800
                interpolator = DecelerateInterpolator()
                start()
            }
        }
        if (showBenefit){
            findViewById<TextView>(R.id.loyalty_status_progress_benefit).apply {
                visibility = View.VISIBLE
                text = renderer.loyaltyProgressBarBenefit
                if(onLightBackground){
                    setTextColor(context.resources.getColor(R.color.colorPrimaryText))
                }
            }
        }
        setUpHexes(renderer, onLightBackground)
        findViewById<TextView>(R.id.loyalty_status_progress_desc).apply {
            text = renderer.loyaltyProgressBarDesc(onLightBackground)
            if(onLightBackground){
                setTextColor(context.resources.getColor(R.color.colorPrimaryText))
            }
        }
        if (showInfo){
            findViewById<ImageView>(R.id.loyalty_status_info).apply {
                visibility = View.VISIBLE
                if(onLightBackground){
                    setImageDrawable(context.createDrawable(R.attr.icon_info_transparent_white))
                }
            }
            // The click logs the analytics bundle and then opens the explanation dialog. The
            // listener goes on the info mask layout rather than on the icon itself.
            OneTimeClickListener {
                Analytics.logEvent("LOYALTY_STATUS_DIALOG_LAUNCHED", status.createBundle())
                context.let { SimpleDialog(it, "LOYALTY_STATUS_EXPLAIN",
                        context.getString(R.string.loyalty_status_title),
                        renderer.getLoyaltyProgressBarDialogDesc(it),
                        context.getString(R.string.got_it_no_period))
                        .allowMessageLinks(true)
                        .show()
                }
            }.let { findViewById<ConstraintLayout>(R.id.loyalty_status_info_mask).apply {
                visibility = View.VISIBLE
                setOnClickListener(it)
            }}
        }
    }

    private fun setUpHexes(renderer: LoyaltyStatusRenderer, onLightBackground: Boolean){
        val gemsAndBiases = renderer.getLoyaltyProgressMiddleHexes(onLightBackground)
        // Hidden by default in layout
        if(gemsAndBiases.size >= 2){
            val bias = gemsAndBiases[1].second
            findViewById<ImageView>(R.id.loyalty_status_progress_bar_hex_middle_2).apply{
                visibility = View.VISIBLE
                // Reassigning layoutParams, not just mutating them, makes the view request a new
                // layout so the new bias takes effect. The bias is the fraction of the way along
                // the constraint span.
                layoutParams = (layoutParams as LayoutParams).apply { horizontalBias = bias }
                setImageDrawable(context.createDrawable(gemsAndBiases[1].first))
            }
        }

        if(gemsAndBiases.isNotEmpty()){
            val bias = gemsAndBiases[0].second
            findViewById<ImageView>(R.id.loyalty_status_progress_bar_hex_middle_1).apply{
                visibility = View.VISIBLE
                layoutParams = (layoutParams as LayoutParams).apply { horizontalBias = bias }
                setImageDrawable(context.createDrawable(gemsAndBiases[0].first))
            }
        }
        // The end hex is always set, whatever the middle list holds.
        findViewById<ImageView>(R.id.loyalty_status_progress_bar_hex)
                .setImageDrawable(context.createDrawable(renderer.getLoyaltyProgressEndHexForDisplay(onLightBackground)))
    }
}
