/*
 * Hosts the reward shop screen: a swipe-to-refresh vertical list backed by RewardsAdapter, a
 * loader and an empty-state text. onCreate binds the views and restores the list position kept in
 * RedesignedMainHelper. It then either builds the adapter from RewardManager's cached data or
 * shows the loader and fetches, and onDestroy stores the position back. Each successful fetch,
 * whether first load or pull-to-refresh, replaces the adapter with a new one built from the
 * grouped result.
 */
package com.brinetia.brinetia.reward

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.main.RedesignedMainHelper
import com.brinetia.brinetia.views.LoaderView

class RewardsView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), MainView {

    private var rewardsRecycler: RecyclerView? = null
    private var loaderView: LoaderView? = null
    private var rewardsAdapter: RewardsAdapter? = null
    private var emptyView: TextView? = null
    private var swipeContainer: SwipeRefreshLayout? = null

    /**
     * Set through setUseScrollState; when false, onCreate discards the stored list position
     * instead of applying it.
     */
    private var shouldUseScrollState = true

    private fun fetchRewards() {
        // Cleared so the empty message from an earlier load doesn't show while the request runs.
        emptyView?.text = ""
        RewardManager.fetchRewards(context, object : BrinetiaCallback(context) {
            override fun onSuccess(rews: ArrayList<*>?) {
                super.onSuccess(rews)
                swipeContainer?.isRefreshing = false
                // Each element of the callback's list is cast back to a brand group of Reward; a
                // null list leaves the current adapter in place.
                val expanded = rews?.map {
                    (it as List<*>).map { reward -> reward as Reward }
                }
                expanded?.let {
                    emptyView?.text = if (it.isEmpty()) {
                        context.getString(R.string.no_purchases)
                    } else {
                        ""
                    }
                    rewardsAdapter = RewardsAdapter(it)
                    rewardsRecycler?.adapter = rewardsAdapter
                }
            }

            override fun onFinal() {
                super.onFinal()
                // The loader is cancelled only here, not in onSuccess.
                loaderView?.cancel()
                swipeContainer?.isRefreshing = false
            }
        })
    }

    private fun initRefreshController() {
        swipeContainer = findViewById(R.id.swipe_reward_container)
        swipeContainer?.setOnRefreshListener {
            fetchRewards()
        }
        swipeContainer?.setColorSchemeColors(context.getAttrColor(R.attr.colorAccent))
    }

    private fun initializeExistingRewards() {
        val rewards = RewardManager.getRewardsByBrand()
        emptyView?.text = if (rewards.isEmpty()) {
            context.getString(R.string.no_purchases)
        } else {
            ""
        }
        rewardsAdapter = RewardsAdapter(rewards)
        rewardsRecycler?.adapter = rewardsAdapter
    }

    override fun onCreate() {
        emptyView = findViewById(R.id.empty_rewards)
        rewardsRecycler = findViewById(R.id.reward_recycler)
        rewardsRecycler?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        if (shouldUseScrollState) {
            RedesignedMainHelper.rewardsScrollState?.let {
                rewardsRecycler?.layoutManager?.onRestoreInstanceState(it)
            }
        }
        // The stored position is cleared whether or not it was applied, so it is used at most
        // once.
        RedesignedMainHelper.rewardsScrollState = null

        loaderView = findViewById(R.id.loader)
        // originalFetch is true once any fetch has started, so a recreated view reuses the cached
        // list without showing the loader.
        if (RewardManager.originalFetch) {
            initializeExistingRewards()
        } else {
            loaderView?.show()
            fetchRewards()
        }
        initRefreshController()
    }

    override fun setUseScrollState(useScrollState: Boolean) {
        shouldUseScrollState = useScrollState
    }

    override fun onDestroy() {
        // Saved for the next onCreate, which restores it only when scroll-state use is allowed.
        RedesignedMainHelper.rewardsScrollState =
            rewardsRecycler?.layoutManager?.onSaveInstanceState()
    }

    fun refresh(credits: Int, isGems: Boolean) {
        rewardsRecycler?.apply {
            // Passes the new credit amount to every visible brand row. The range runs up to
            // childCount, where getChildAt returns null, and null children and other holder types
            // are skipped.
            for (i in 0..childCount) {
                val child = getChildAt(i)
                child?.let {
                    (getChildViewHolder(child) as? RewardCollectionViewHolder)
                            ?.refreshProgress(credits, isGems)
                }
            }
        }
    }

    override fun scrollToTop() {
        rewardsRecycler?.smoothScrollToPosition(0)
    }
}
