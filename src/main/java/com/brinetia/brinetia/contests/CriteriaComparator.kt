package com.brinetia.brinetia.contests

/**
 * Orders a contest's criteria by their rank, lowest first.
 */
class CriteriaComparator : Comparator<Criteria> {
    override fun compare(first: Criteria, second: Criteria): Int = first.rank.compareTo(second.rank)
}
