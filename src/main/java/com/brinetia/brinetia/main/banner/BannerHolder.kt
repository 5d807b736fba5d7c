/*
 * Binds a banner into a list row: it tints the row, renders the message with tappable redirect
 * links and shows a dismiss button when the banner allows it. Dismissing, or binding with no
 * banner, hides the row and shrinks it to one pixel, and a dismissal also tells BannerManager to
 * drop that banner.
 */
package com.brinetia.brinetia.main.banner

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class BannerHolder(view: View, private val banner: BannerManager.Banner?) : GameRowViewHolder(view), Listception {

    private val xView : View = view.findViewById(R.id.banner_button)
    private val messageView : TextView = view.findViewById(R.id.banner_message)
    override var disableImpressions = true

    private fun addDismiss(banner: BannerManager.Banner) {
        val dismiss = if (banner.displayX) View.OnClickListener { removeBanner() } else null
        xView.visibility = if (banner.displayX) View.VISIBLE else View.INVISIBLE
        xView.setOnClickListener(dismiss)
    }

    private fun removeBanner() {
        view.visibility = View.INVISIBLE
        val layoutParams = view.layoutParams
        // The row shrinks to one pixel high rather than leaving the adapter.
        layoutParams.height = 1
        view.layoutParams = layoutParams
        banner?.dismiss()
    }

    override fun onBind() {
        super.onBind()
        if (banner != null) {
            view.background = banner.getBackgroundDrawable(itemView.context)
            messageView.text = ViewRedirectParser.getStringWithRedirects(itemView.context as? MainActivity, banner.message)
            // Lets the link spans built by ViewRedirectParser respond to taps.
            messageView.movementMethod = LinkMovementMethod.getInstance()
            addDismiss(banner)
        } else removeBanner()
    }

    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
        // Any touch on the banner sets the recycler's scrollType to 1, and returning false leaves
        // the touch to normal handling.
        view.setOnTouchListener { _, _ ->
            recyclerView.scrollType = 1
            return@setOnTouchListener false
        }
    }
}
