/*
 * Small header item tagged with YOUR_GAMES_SMALL_HEADER so it is laid out as that row type.
 */
package com.brinetia.brinetia.loyaltystatus

class LoyaltyGamesSmallHeaderItem : LoyaltyGamesItem(YOUR_GAMES_SMALL_HEADER)
