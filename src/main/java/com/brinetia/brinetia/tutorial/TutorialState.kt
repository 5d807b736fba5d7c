/*
 * Numbers the tutorial's steps 0 to 9 as Int constants; TOTAL_STATES is the step count, one past
 * the last index.
 */
package com.brinetia.brinetia.tutorial

object TutorialState {

    const val WELCOME: Int = 0

    const val UNITS: Int = 1

    const val CHECK_SHOP: Int = 2
    const val SHOP: Int = 3

    const val CHECK_GAMES: Int = 4
    const val GAMES: Int = 5
    const val GAME_DETAILS_1: Int = 6
    const val GAME_DETAILS_2: Int = 7
    const val GAME_DETAILS_3: Int = 8
    const val GAME_DETAILS_4: Int = 9

    const val TOTAL_STATES: Int = 10
}
