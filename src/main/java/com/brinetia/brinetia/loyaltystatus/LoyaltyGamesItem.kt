/*
 * Base list item whose integer type selects the row layout.
 */
package com.brinetia.brinetia.loyaltystatus

import com.brinetia.common.pagination.PaginatedItem

open class LoyaltyGamesItem(val type: Int) : PaginatedItem()

/**
 * Row type used by the small "your games" header.
 */
const val YOUR_GAMES_SMALL_HEADER = 2
