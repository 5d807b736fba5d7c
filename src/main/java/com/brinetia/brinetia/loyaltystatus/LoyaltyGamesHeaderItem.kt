/*
 * Holds the install list that a header row shows, under row type 0.
 */
package com.brinetia.brinetia.loyaltystatus

import com.brinetia.brinetia.game.Game

class LoyaltyGamesHeaderItem(val installs: List<Game>) : LoyaltyGamesItem(0)
