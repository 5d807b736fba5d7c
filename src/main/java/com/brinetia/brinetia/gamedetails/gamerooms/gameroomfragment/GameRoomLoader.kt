package com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment

import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom

/**
 * Row that the rooms list shows while the next page of rooms loads.
 */
class GameRoomLoader : GameRoom() {
    override fun isLoader(): Boolean = true
}
