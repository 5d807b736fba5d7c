/*
 * Binds the header row of the loyalty games list. It shows a description with a bold phrase, up to
 * two install slots and a "show all" link. The link is kept only when the item holds more than two
 * installs, and it opens LoyaltyInstallsActivity. With no installs, the "your games" section is
 * hidden and the lower title switches to the "available" wording. Each slot is filled only while
 * its view is still visible, which keeps the indexing into the install list within bounds.
 */
package com.brinetia.brinetia.loyaltystatus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class LoyaltyGamesHeaderHolder(val view: View) : SimpleViewHolder<LoyaltyGamesHeaderItem>(view) {

    /**
     * Description text. Bound once per onBind with the status phrase rendered bold inside the
     * description string.
     */
    private val desc = view.findViewById<TextView>(R.id.loyalty_games_desc)
    /**
     * Slots for the first and second installs. Their visibility, set below, decides whether they
     * get filled.
     */
    private val install1 = view.findViewById<ViewGroup>(R.id.your_game_1)
    private val install2 = view.findViewById<ViewGroup>(R.id.your_game_2)
    private val showAll = view.findViewById<TextView>(R.id.loyalty_games_show_all)

    override fun onBind(item: LoyaltyGamesHeaderItem) {
        super.onBind(item)

        val context = view.context

        val loyaltyInstalls: List<Game> = item.installs

        desc.text = StringHelper.insertBoldString(
            context, context.getString(R.string.loyalty_games_description),
            context.getString(R.string.loyalty_games_description_status)
        )

        // Example: with 3 installs the link gets a click listener. With 2 or fewer it is hidden,
        // since both slots already show every install.
        if (loyaltyInstalls.size > 2) {
            showAll.setOnClickListener(OneTimeClickListener {
                val b = Bundle()
                // The click logs the install count, starts the full list activity and, when the
                // context is an Activity, plays a slide-up enter transition.
                b.putInt("NUM_LOYALTY_INSTALLS", loyaltyInstalls.size)

                Analytics.logEvent("LOYALTY_INSTALLS_LAUNCHED", b)
                context.startActivity(Intent(context, LoyaltyInstallsActivity::class.java))
                (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            })
        } else {
            showAll.visibility = View.GONE
        }

        // Both 0 and 1 installs hide the second slot, so the later lookup of index 1 only runs
        // when its view is still visible.
        if (loyaltyInstalls.size <= 1) {
            install2.visibility = View.GONE
        }

        // Hides the first slot and the "your games" block, and retitles the section for the empty
        // case.
        if (loyaltyInstalls.isEmpty()) {
            //show '0 loyalty installs' screen
            install1.visibility = View.GONE
            view.findViewById<View>(R.id.loyalty_games_your_games).visibility = View.GONE
            view.findViewById<TextView>(R.id.loyalty_games_also_available_title).text =
                context.getString(R.string.loyalty_games_available)
        }

        // Example: with 1 install the first slot stays visible and gets loyaltyInstalls[0], while
        // the second is skipped because it was hidden above.
        if (install1.visibility == View.VISIBLE) {
            LoyaltyGamesEntryHolder.setUpLoyaltyGame(install1, loyaltyInstalls[0])
        }
        if (install2.visibility == View.VISIBLE) {
            LoyaltyGamesEntryHolder.setUpLoyaltyGame(install2, loyaltyInstalls[1])
        }
    }
}
