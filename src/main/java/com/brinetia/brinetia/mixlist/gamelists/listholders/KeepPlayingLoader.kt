package com.brinetia.brinetia.mixlist.gamelists.listholders

import com.brinetia.brinetia.game.Game

/**
 * The loader row shown at the end of a game list while its next page is fetched.
 */
class KeepPlayingLoader : Game() {
    override fun isLoader(): Boolean = true
}
