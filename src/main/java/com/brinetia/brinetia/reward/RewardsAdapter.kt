/*
 * Lays out the reward shop as one vertical list: an optional banner, a title row, one row per
 * brand group and a footer. Positions are shifted by getStartingItemCount, which is 2 when a
 * banner exists and 1 otherwise, and every brand-row lookup subtracts that offset. When a brand
 * row's holder is recycled, its inner scroll state is saved in scrollStates, and it is handed back
 * once on the next bind of that slot.
 */
package com.brinetia.brinetia.reward

import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.main.banner.BannerHolder
import com.brinetia.brinetia.main.banner.BannerManager
import com.brinetia.brinetia.purchase.PurchasesActivity

class RewardsAdapter(private val items: List<List<Reward>>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val banner = BannerManager.getBanner(2)
    /**
     * One saved state per brand group, indexed by adapter position minus the starting offset; null
     * means there is nothing to restore.
     */
    private val scrollStates = MutableList<Parcelable?>(items.size) { null }

    init {
        notifyDataSetChanged()
    }

    private fun getStartingItemCount(): Int {
        return if (banner == null) 1 else 2
    }

    private fun getNotRewardItemCount(): Int {
        return getStartingItemCount() + 1
    }

    /**
     * Example: a banner and 3 brand groups give 3 + 2 + 1 = 6 rows. With no groups, the banner,
     * title and footer are not shown either.
     */
    override fun getItemCount(): Int {
        return if (items.isEmpty()) {
            0
        } else {
            items.size + getNotRewardItemCount() // + offset
        }
    }

    /**
     * With a banner: 0 is the banner, 1 the title, 2 to size+1 the brands and the last row the
     * footer. Without a banner: 0 is the title, then the brands, then the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            banner != null && position == 0 -> BANNER_TYPE
            position == getStartingItemCount() - 1 -> TITLE_TYPE
            position >= items.size + getStartingItemCount() -> FOOTER_TYPE
            else -> BRAND_TYPE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleViewHolder) {
            holder.onBind()
        } else if (holder is BannerHolder) {
            holder.onBind()
        } else if (holder is RewardCollectionViewHolder) {
            val actualSlot = position - getStartingItemCount()
            val reward = items[actualSlot]
            val scrollState = scrollStates[actualSlot]
            // The saved state is cleared once it is taken, so it is applied at most once.
            scrollStates[actualSlot] = null
            holder.onBind(reward, scrollState)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TITLE_TYPE -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_shop_header, parent, false).let {
                        TitleViewHolder(it)
                    }
            FOOTER_TYPE -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_shop_footer, parent, false).let {
                        FooterViewHolder(it)
                    }
            BANNER_TYPE -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.banner_view, parent, false).let {
                        BannerHolder(it, BannerManager.getBanner(2))
                    }
            else -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_reward_collection, parent, false).let {
                        RewardCollectionViewHolder(it)
                    }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is RewardCollectionViewHolder) {
            // layoutPosition still points at the row being recycled, so subtracting the offset
            // gives its brand slot; the holder's state is read before onRecycle runs.
            scrollStates[holder.layoutPosition - getStartingItemCount()] = holder.saveState
            holder.onRecycle()
        }
        super.onViewRecycled(holder)
    }

    private inner class FooterViewHolder(view: View): RecyclerView.ViewHolder(view)

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleText = view.findViewById<TextView>(R.id.title)

        init {
            // The header's purchases control logs an analytics event and then opens
            // PurchasesActivity.
            view.findViewById<View>(R.id.purchases_squish).setOnClickListener {
                Analytics.logEvent("SHOP_OPEN_PURCHASES", it.context)
                val intent = Intent(it.context, PurchasesActivity::class.java)
                it.context.startActivity(intent)
            }
        }

        fun onBind () {
            titleText.text = titleText.context.getString(R.string.reward_shop)
        }
    }

    companion object {
        private const val BRAND_TYPE = 2
        private const val FOOTER_TYPE = 3
        private const val BANNER_TYPE = 4

        private const val TITLE_TYPE = 1
    }
}
