/*
 * Contract for horizontal tiles binding a game with its position and count.
 */
package com.brinetia.brinetia.mixlist.horizontalgametiles

import com.brinetia.brinetia.game.Game

interface OldHorizontalViewHolder{

    fun onBind(game: Game, location: Int, itemCount: Int)

    fun reset(){

    }

}
