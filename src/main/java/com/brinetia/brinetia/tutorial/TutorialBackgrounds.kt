package com.brinetia.brinetia.tutorial

/**
 * Four integer constants, 0 to 3, naming tutorial background kinds.
 */
object TutorialBackgrounds {
    const val MAIN_ACTIVITY = 0
    const val GAME_FRAGMENT = 1
    const val SHOP_FRAGMENT = 2
    const val GAME_DETAILS = 3
}
