/*
 * Paginated row model for the game-details list, where itemType picks the row kind and game or
 * badgeInfo supply its data.
 */
package com.brinetia.brinetia.gamedetails.gameinfo

import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.brinetia.badges.Badge
import com.brinetia.brinetia.game.Game

open class GameDetailsItem: PaginatedItem() {
    var game: Game? = null
    var badgeInfo: Badge? = null
    var itemType = ItemType.DETAILS

    /**
     * Each kind pairs its constant with a lowercase string key.
     */
    enum class ItemType(val type: String) {
        DETAILS("details"),
        TITLE("title"),
        BADGE("badge"),
        LEVEL("level")
    }
}
