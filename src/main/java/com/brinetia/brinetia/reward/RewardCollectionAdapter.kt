/*
 * Adapter for one horizontal row of rewards. getItemViewType asks each reward for its layout type
 * based on the shop_redesign flag. onCreateViewHolder turns that type into a card layout, always
 * building a RewardCardViewHolder.
 */
package com.brinetia.brinetia.reward

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.recyclerviews.BrinetiaAdapter
import java.util.ArrayList

class RewardCollectionAdapter(rewards: List<Reward>) :
    BrinetiaAdapter<Reward, RewardCardViewHolder>(rewards) {

    /**
     * False for an empty list; otherwise it depends only on the first reward.
     */
    private val isAvatar: Boolean
        get() = getItems().isNotEmpty() && getItems()[0].isAvatar

    private val layout = R.layout.item_reward_card
    private val constructor = { itemView: View -> RewardCardViewHolder(itemView) }

    override fun holderFactory(): (View) -> RewardCardViewHolder = constructor

    override fun layoutId(): Int = layout

    override fun getItemViewType(position: Int): Int =
        getItems()[position].getLayoutType(FeatureManager.checkEnabled("shop_redesign"))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardCardViewHolder {
        var mLayout = layout
        when (viewType) {
            AVATAR_LAYOUT -> mLayout = R.layout.item_reward_avatar
            REDESIGNED_LAYOUT -> mLayout = R.layout.item_reward_v2
            // Gift card types and any unknown type keep item_reward_card.
            GIFT_CARD_LAYOUT -> {}
        }

        return RewardCardViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(mLayout, parent, false)
        )
    }

    /**
     * Replaces the items with an empty list.
     */
    fun onRecycle() {
        setItems(ArrayList())
    }

    companion object {
        const val AVATAR_LAYOUT = 1
        const val GIFT_CARD_LAYOUT = 2
        const val REDESIGNED_LAYOUT = 3
    }
}
