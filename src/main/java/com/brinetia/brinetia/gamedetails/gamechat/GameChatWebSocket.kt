/*
 * Opens the chat socket for one game room, keyed by package number and user id.
 */
package com.brinetia.brinetia.gamedetails.gamechat

import com.brinetia.brinetia.chat.ChatWebSocket
import com.brinetia.brinetia.game.Game

class GameChatWebSocket(
    val game: Game, 
    val uid: String
) : ChatWebSocket("chat/game?room=" + game.packageNumber + "&uid=" + uid, game.packageNumber)
