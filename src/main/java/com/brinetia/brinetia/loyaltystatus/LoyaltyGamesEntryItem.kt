/*
 * Wraps one Game as a list row of the adapter's game view type.
 */
package com.brinetia.brinetia.loyaltystatus

import com.brinetia.brinetia.game.Game

class LoyaltyGamesEntryItem(val game: Game) : LoyaltyGamesItem(LoyaltyGamesAdapter.GAME_TYPE)
