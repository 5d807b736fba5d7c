/*
 * Shows the user's loyalty progress in a drop-down panel whose status loads asynchronously.
 * onCreate hides the contents, shows a loader and asks LoyaltyStatusManager for the status. A
 * non-null result fills the panel through loadProgress and reveals it, while an error hides the
 * loader and opens an error dialog. The panel's button opens the full status screen.
 */
package com.brinetia.brinetia.loyaltystatus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

class LoyaltyDropDownView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), MainView {

    /**
     * Looked up lazily on first use and nullable, so if the layout lacks these ids the later safe
     * calls do nothing.
     */
    private val contents: ConstraintLayout? by lazy {
        findViewById(R.id.loyalty_status_drop_down)
    }
    private val loader: LoaderView? by lazy {
        findViewById(R.id.loyalty_status_drop_down_loader)
    }

    private fun loadProgress(loyaltyStatus: LoyaltyStatus) {
        // A single renderer derives every text and icon shown here from the same status.
        val renderer = LoyaltyStatusRenderer(context, loyaltyStatus)

        findViewById<LoyaltyProgressBar>(R.id.loyalty_status_drop_down_progress_bar).renderProgressBar(
            loyaltyStatus,
            renderer,
            true,
            true,
            true
        )

        findViewById<TextView>(R.id.loyalty_status_drop_down_loyalty_level).text =
            renderer.bonusUnitsTitle
        findViewById<ImageView>(R.id.loyalty_status_drop_down_loyalty_hex).setImageDrawable(
            context.createDrawable(renderer.bonusUnitsTitleHex)
        )

        findViewById<TextView>(R.id.loyalty_status_drop_down_desc).text =
            renderer.loyaltyDropDownDescription

        val button = findViewById<View>(R.id.loyalty_status_drop_down_button)
        button.setOnClickListener(OneTimeClickListener {
            Analytics.logEvent(
                "LOYALTY_DROP_DOWN_TO_STATUS_ACTIVITY",
                loyaltyStatus.createBundle()
            )
            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; the slide
            // transition is applied only when the context is an Activity.
            context.startActivity(
                Intent(context, LoyaltyStatusActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        })
    }

    override fun onCreate() {
        // INVISIBLE rather than GONE keeps the panel's space reserved while loading.
        contents?.visibility = View.INVISIBLE
        loader?.show()

        LoyaltyStatusManager.getLoyaltyStatus(
            context,
            { loyaltyStatus ->
                if (loyaltyStatus != null) {
                    loadProgress(loyaltyStatus)
                    loader?.cancel()
                    contents?.visibility = View.VISIBLE
                }
            },
            { errDomain, errMessage, requestId ->
                loader?.cancel()
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    context,
                    errDomain,
                    errMessage,
                    requestId
                )
            }
        )
    }

}
