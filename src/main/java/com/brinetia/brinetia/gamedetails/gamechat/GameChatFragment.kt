package com.brinetia.brinetia.gamedetails.gamechat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.user.UserManager

/**
 * The game's own chat: everyone who plays the game talks in one room, from a minimum game level
 * that the server sends on connect.
 */
class GameChatFragment : Fragment() {

    private var mChatManager: ChatManager? = null
    private var mAdapter: GameChatMessageAdapter? = null
    private var mEditText: GameChatEditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_game_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val game = arguments?.getSerializable("com.brinetia.brinetia.GAME_DETAILS") as? Game ?: return
        val recycler = view.findViewById<GameChatRecycler>(R.id.chat_recycler)
        val editText = view.findViewById<GameChatEditText>(R.id.message_text)
        editText.game = game
        mEditText = editText
        val socket = GameChatWebSocket(game, UserManager.localUser()?.uid ?: "")
        val adapter = GameChatMessageAdapter(view.context, game, socket, recycler)
        mAdapter = adapter
        mChatManager = ChatManager(view.context, recycler, adapter, socket, editText,
            ChatManager.GAME_CHAT_TYPE, false).also { manager ->
            manager.onRoomConnect = {
                val minLevel = JSONParser.parseJSONInteger(it, "mlv")
                // Dev users get 0, so the level check never blocks them.
                if (minLevel > 0) {
                    adapter.minLevel = if (UserManager.localUser()?.isDev == true) 0 else minLevel
                }
                checkEditText()
            }
            manager.onMessagesAdded = { _, _ -> checkEditText() }
            manager.onMessageAdded = { _, _ -> checkEditText() }
        }
        checkEditText()
    }

    private fun checkEditText() {
        mEditText?.checkText(mChatManager?.isConnected() == true, mAdapter?.minLevel ?: Int.MAX_VALUE)
    }

    override fun onResume() {
        super.onResume()
        if (mChatManager?.isConnected() == false) mChatManager?.connect()
        checkEditText()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mChatManager?.disconnect()
        mChatManager = null
    }

    /**
     * The game's pushes are followed only while its chat was active in the last 30 minutes: this
     * chat once attached, else the game's general room (room id = pid) where the user last wrote.
     */
    fun canSubscribe(): Boolean {
        val game = arguments?.getSerializable("com.brinetia.brinetia.GAME_DETAILS") as? Game ?: return false
        val wrote = UltraRoomManager.getGameRoom(game.packageNumber)?.userTimeStamp ?: 0
        return mChatManager?.canSubscribe() ?: (System.currentTimeMillis() - wrote < 30 * 60 * 1000)
    }
}
