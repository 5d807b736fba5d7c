package com.brinetia.brinetia.bonus

import com.brinetia.brinetia.contests.Contest

// Contest timer callback that refreshes the whole contest adapter
internal class ContestTimerCallback(
    contest: Contest,
    private val holder: ContestAdapter.ContestViewHolder
) : () -> Unit {
    /**
     * Each tick rebinds every contest item, not just this holder's.
     */
    override fun invoke() {
        holder.adapter.notifyDataSetChanged()
    }
}
