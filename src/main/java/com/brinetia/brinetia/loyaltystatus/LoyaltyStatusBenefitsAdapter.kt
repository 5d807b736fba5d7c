/*
 * Feeds a paginated RecyclerView from one list that mixes header items and benefit items.
 * getItemViewType picks the type from each item's class, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder then hands the item to the holder of that type. Items are
 * appended in batches or cleared all at once, each with its own change notification.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.PaginatedAdapter

class LoyaltyStatusBenefitsAdapter(val context: Context) : PaginatedAdapter<LoyaltyBenefitItem>(R.attr.colorBackgroundDark) {
    fun addItems(newBenefits: List<LoyaltyBenefitItem>) {
        // Insertion starts at the old size. With 3 items and 2 new ones, this notifies start 3 and
        // count 2. An empty batch notifies a count of 0.
        val last = mItems.size
        mItems.addAll(newBenefits)
        this.notifyItemRangeInserted(last, mItems.size - last)
    }

    fun clearItems() {
        mItems.clear()
        this.notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // With getOrNull, a position outside the list reports BENEFIT_TYPE instead of throwing.
        // Every item that is not a LoyaltyHeaderItem is also treated as a benefit.
        return (if (mItems.getOrNull(position) is LoyaltyHeaderItem) {
            LoyaltyStatusBenefitsAdapter.Companion.HEADER_TYPE
        } else {
            LoyaltyStatusBenefitsAdapter.Companion.BENEFIT_TYPE
        })
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return if (i == LoyaltyStatusBenefitsAdapter.Companion.HEADER_TYPE) {
            val v = LayoutInflater.from(this@LoyaltyStatusBenefitsAdapter.context)
                    .inflate(R.layout.component_loyalty_status_header,
                            viewGroup, false)
            LoyaltyHeaderHolder(v)
        } else {
            val v = LayoutInflater.from(this@LoyaltyStatusBenefitsAdapter.context)
                    .inflate(R.layout.item_loyalty_benefit_entry,
                            viewGroup, false)
            LoyaltyBenefitHolder(v)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        if (viewHolder is LoyaltyHeaderHolder) {
            // The safe cast skips binding when the item's class does not match the holder, so the
            // holder keeps whatever it showed before.
            val headerItem = mItems.get(i) as? LoyaltyHeaderItem
            if (headerItem != null) {
                viewHolder.onBind(headerItem)
            }
        } else if (viewHolder is LoyaltyBenefitHolder) {
            val benefitItem = mItems.get(i) as? LoyaltyBenefitListItem
            if (benefitItem != null) {
                viewHolder.onBind(benefitItem)
            }
        }
    }

    companion object {
        const val HEADER_TYPE = 0
        const val BENEFIT_TYPE = 1
    }
}
