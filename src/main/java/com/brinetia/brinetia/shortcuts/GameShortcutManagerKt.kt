/*
 * Checks whether this game has ever been launched, using a per-game stored preference flag.
 */
@file:JvmName("GameShortcutManagerKt")

package com.brinetia.brinetia.shortcuts

import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.io.PrefUtils

fun Game.isFirstLaunch(): Boolean {
    return !PrefUtils.getBoolean("game_launched_$packageNumber")
}
