package com.brinetia.brinetia.reward

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinetia.brinetia.R

/**
 * Hosts a RewardsView as a pager page and forwards the fragment lifecycle to it.
 */
class RewardsFragment : Fragment() {
    private var rewardsView: RewardsView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return (inflater.inflate(R.layout.fragment_rewards, container, false) as RewardsView)
            .also { rewardsView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rewardsView?.onCreate()
    }

    override fun onResume() {
        super.onResume()
        rewardsView?.onResume()
    }

    override fun onDestroyView() {
        rewardsView?.onDestroy()
        rewardsView = null
        super.onDestroyView()
    }

    /**
     * Redraws the cards' progress toward their price for the new balance.
     */
    fun refresh(units: Int, isGems: Boolean) {
        rewardsView?.refresh(units, isGems)
    }
}
