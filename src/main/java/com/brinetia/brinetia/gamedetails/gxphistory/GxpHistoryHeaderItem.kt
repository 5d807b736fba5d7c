/*
 * Header list entry holding the Game, tagged with HEADER_TYPE.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import com.brinetia.brinetia.game.Game

class GxpHistoryHeaderItem(val game: Game): GxpHistoryItem(GxpHistoryRecyclerAdapter.HEADER_TYPE)
