/*
 * Renders the loyalty status details page: a header with the localized status, the bonus
 * multiplier and the upper-cased end of status, plus a progress bar and a long description. Two
 * tappable areas open the loyalty games and loyalty benefits screens. On every resume it fetches
 * the status from LoyaltyStatusManager and redraws everything through createDetailsFragment,
 * falling back to LoyaltyStatus(null) when the lookup fails. onCreateView resets headerInflated,
 * so the first render after a new view passes true to LoyaltyStatusHeaderComponent and every later
 * render passes false.
 */
package com.brinetia.brinetia.loyaltystatus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import java.util.Locale

class LoyaltyStatusDetailsFragment : Fragment() {
    /**
     * True once the header has been rendered into the current view. It is reset whenever the view
     * is recreated.
     */
    private var headerInflated = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        headerInflated = false
        return inflater.inflate(R.layout.fragment_loyalty_status_details, container,
                false)
    }

    override fun onResume() {
        super.onResume()

        val context = context
        val v = view
        // Without a context or a view, nothing is fetched or drawn.
        if (context == null || v == null) {
            return
        }

        LoyaltyStatusManager.getLoyaltyStatus(context, {
            status ->
            if (status != null) {
                createDetailsFragment(v, status)
            }
        }, {
            _, _, _ ->
            createDetailsFragment(v, LoyaltyStatus(null))
        })
    }

    private fun createDetailsFragment(view: View, status: LoyaltyStatus) {
        val context = view.context
        val statusRenderer = LoyaltyStatusRenderer(context, status)

        val header = view.findViewById<View>(R.id.loyalty_status_details_header) as ViewGroup

        // The flag is set only after render below, so only the first render after onCreateView
        // passes true. Later resumes render into the same header group with false.
        val header_component =
                LoyaltyStatusHeaderComponent(header, !headerInflated)

        header_component.render(LoyaltyStatusHeaderComponentState(
                status.getCurrentStatusLocalized(context),
                status.getBonusUnitMultiplierWithX(context),
                status.getEndOfLoyaltyStatus().uppercase(Locale.getDefault())
        ))

        headerInflated = true

        val progressBar = view.findViewById<LoyaltyProgressBar>(
                R.id.loyalty_status_details_progress_bar)
        progressBar.renderProgressBar(status, statusRenderer, false, true, false)

        val descLong = view.findViewById<TextView>(
                R.id.loyalty_status_details_desc_long)
        descLong.text = statusRenderer.getLoyaltyDetailsStatusDesc()

        val gamesOnClick = OneTimeClickListener {
            v: View ->
            Analytics.logEvent("LOYALTY_GAMES_LAUNCHED", status.createBundle())
            v.context.startActivity(Intent(v.context,
                    LoyaltyGamesActivity::class.java))
            // The transition is applied only when the clicked view's context is an Activity.
            val activity = v.context as? Activity
            activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }

        val gamesShrink = view.findViewById<ShrinkableConstraintLayout>(
                R.id.loyalty_games_shrink)

        gamesShrink.setOnClickListener(gamesOnClick)

        val benefitsOnClick = OneTimeClickListener {
            v: View ->
            Analytics.logEvent("LOYALTY_BENEFITS_LAUNCHED", status.createBundle())
            val intent = Intent(v.context,
                    LoyaltyBenefitsActivity::class.java)
            // The extras come from the status captured when this page was last rendered. The three
            // gems_until_ values are getGemsRequired results for silver, gold and platinum.
            intent.putExtra("total_gems_earned", status.totalGemsEarned)
            intent.putExtra("status_level", status.currentStatus)
            intent.putExtra("gems_until_silver", status.getGemsRequired("silver"))
            intent.putExtra("gems_until_gold", status.getGemsRequired("gold"))
            intent.putExtra("gems_until_platinum", status.getGemsRequired("platinum"))
            v.context.startActivity(intent)
            val activity = v.context as? Activity
            activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }

        val benefitsShrink = view.findViewById<ShrinkableConstraintLayout>(R.id.status_benefits_shrink)
        benefitsShrink.setOnClickListener(benefitsOnClick)
    }
}
