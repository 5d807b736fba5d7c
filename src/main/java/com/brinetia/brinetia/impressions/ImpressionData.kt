package com.brinetia.brinetia.impressions

import com.brinetia.brinetia.game.search.models.SearchGameQuery

/**
 * Row with optional column, a title and a search query for one sighting.
 */
typealias ImpressionListData = Triple<Pair<Int, Int?>, String?, SearchGameQuery?>
/**
 * Contains all the data related to a game impression for the Impression Tracker
 */
