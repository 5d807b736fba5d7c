/*
 * Shows one brand's row of rewards: a title, a horizontal list using RewardCollectionAdapter and,
 * for gem rewards, a tappable gems explanation. The parent can read saveState to keep the scroll
 * position and pass it back into onBind. refreshProgress sends a new balance to the cards on
 * screen.
 */
package com.brinetia.brinetia.reward

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.listeners.OneTimeClickListener

class RewardCollectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private var adapter: RewardCollectionAdapter? = null

    private var title: TextView? = null
    private var recycler: RecyclerView? = null
    private val layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
    private var gemsExplanation: ConstraintLayout? = null

    /**
     * Returns an empty string when the title is hidden, for example after binding an empty list.
     */
    val brand: String
        get() {
            return if (title?.visibility == View.VISIBLE)
                title?.text.toString()
            else
                ""
        }

    val saveState: Parcelable?
        get() = layoutManager.onSaveInstanceState()

    init {
        title = view.findViewById(R.id.reward_collection_title)
        recycler = view.findViewById(R.id.reward_collection_recycler)
        recycler?.layoutManager = layoutManager
        gemsExplanation = view.findViewById(R.id.reward_gems_explanation)
    }

    fun onBind(rewards: List<Reward>, saveState: Parcelable?) {
        // An empty list hides the title and explanation and removes the adapter. Any saved scroll
        // state is not restored.
        if (rewards.isEmpty()) {
            title?.visibility = View.GONE
            gemsExplanation?.visibility = View.GONE
            recycler?.adapter = null
            return
        } else {
            title?.apply {
                // apply is inline, so a null brand returns from onBind itself. No new adapter is
                // set and the scroll state is not restored.
                text = rewards.firstOrNull()?.brand ?: return
            }
            title?.visibility = View.VISIBLE
            adapter = RewardCollectionAdapter(rewards)
            recycler?.adapter = adapter
            // The first reward decides whether the row is treated as gems.
            if (rewards[0].usesGems) {
                gemsExplanation!!.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(OneTimeClickListener {
                        Analytics.logEvent("REWARD_VIEW_GEM_EXPLAIN_DIALOG_OPEN", Bundle())
                        DialogManager.createGemsExplanationDialog(context).show()
                    })
                }
            } else
                gemsExplanation!!.visibility = View.GONE
        }
        // This is restored after the adapter is attached, so the layout manager can use it on its
        // next layout pass.
        saveState?.let {
            layoutManager.onRestoreInstanceState(it)
        }
    }

    fun onRecycle() {
        adapter?.onRecycle()
        recycler?.adapter = null
    }

    fun refreshProgress(credits: Int, isGems: Boolean) {
        recycler?.apply {
            // The range includes childCount. getChildAt returns null for that last index, and
            // continue skips it. Only attached children are updated; others pick up the balance on
            // their next onBind.
            for (i in 0..childCount) {
                val mView = getChildAt(i) ?: continue

                getChildViewHolder(mView)?.let {
                    (it as? RewardCardViewHolder)?.refreshProgress(credits, isGems)
                }
            }
        }
    }
}
