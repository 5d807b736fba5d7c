/*
 * Binds a LoyaltyBenefitListItem to a row's emoji, title and description views, using the
 * benefit's processed title and description text. The description gets a link movement method so
 * its clickable highlight span responds to taps.
 */
package com.brinetia.brinetia.loyaltystatus

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class LoyaltyBenefitHolder(val view: View):
    SimpleViewHolder<LoyaltyBenefitListItem>(view)
{

    // views

    private val emoji: TextView = view.findViewById(R.id.loyalty_benefit_emoji)
    private val title: TextView = view.findViewById(R.id.loyalty_benefit_title)
    private val desc: TextView = view.findViewById(R.id.loyalty_benefit_desc)

    // public methods

    override fun onBind(item: LoyaltyBenefitListItem) {
        super.onBind(item)

        // Binding stops if the view has no context.
        val context = view.context ?: return

        val benefit = item.benefit

        emoji.text = benefit.emoji
        title.text = benefit.getProcessedTitle(context)
        desc.text = benefit.getProcessedDesc(context)
        // Without LinkMovementMethod, the ClickableSpan built by getProcessedDesc would not
        // receive taps.
        desc.movementMethod = LinkMovementMethod.getInstance()
        desc.linksClickable = true
    }
}
