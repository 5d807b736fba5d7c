package com.brinetia.brinetia.reward

/**
 * Orders the rewards of one group by price, cheapest first.
 */
class RewardComparator : Comparator<Reward> {
    override fun compare(first: Reward, second: Reward): Int = first.listPrice.compareTo(second.listPrice)
}
