package com.brinetia.brinetia.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.common.stringutils.JSONParser
import com.loopj.android.http.PersistentCookieStore
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject
import java.net.URI

/**
 * The web socket of one chat room. [path] is relative to the server that BASE_URL (or the system
 * property brinetia.baseUrl) names, with http(s) turned into ws(s); the session cookie of the HTTP
 * client goes along with the handshake.
 *
 * Every frame is a JSON object whose "event" field says what it is (see /work/coord/socket.md).
 * All callbacks run on the main thread.
 */
open class ChatWebSocket(private val path: String, val room: String) {
    companion object {
        const val EVENT = "event"
        const val EVENT_CONNECT = "connect"
        const val EVENT_MESSAGE = "message"
        const val EVENT_ACK = "ack"
        const val EVENT_ERROR = "error"
        const val EVENT_REACTION_ACK = "reaction_ack"
    }

    // Epoch ms of the last frame sent or received, or of the last open
    var lastActive: Long = 0
        private set

    var onMessage: ((JSONObject) -> Unit)? = null
    var onAddReaction: ((String, String, Long) -> Unit)? = null
    var onRemoveReaction: ((String, String, Long) -> Unit)? = null
    var onException: ((JSONObject) -> Unit)? = null
    var onAcknowledgement: ((JSONObject) -> Unit)? = null
    var onReactionAcknowledgement: ((String, String, String, Long) -> Unit)? = null
    var onConnecting: (() -> Unit)? = null
    var onRoomConnect: ((JSONObject) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var client: WebSocketClient? = null
    // Frames sent per local id, so a retry sends the same message again
    private val sentMessages = HashMap<Long, JSONObject>()

    fun isConnected(): Boolean = client?.isOpen == true

    /**
     * Opens the socket unless it is already open or opening; onConnecting runs first.
     */
    @Synchronized
    fun connect(context: Context) {
        val current = client
        if (current != null && !current.isClosed) return
        mainHandler.post { onConnecting?.invoke() }
        val headers = HashMap<String, String>()
        val cookies = PersistentCookieStore(context.applicationContext ?: context).cookies
        if (cookies.isNotEmpty()) {
            headers["Cookie"] = cookies.joinToString("; ") { it.name + "=" + it.value }
        }
        val socket = object : WebSocketClient(URI(getSocketUrl()), headers) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                lastActive = System.currentTimeMillis()
            }

            override fun onMessage(message: String?) {
                lastActive = System.currentTimeMillis()
                val json = try {
                    JSONObject(message ?: "")
                } catch (e: JSONException) {
                    return
                }
                mainHandler.post { dispatch(json) }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {}

            override fun onError(ex: Exception?) {}
        }
        client = socket
        socket.connect()
    }

    @Synchronized
    fun disconnect() {
        client?.close()
        client = null
    }

    fun send(text: String, lid: Long, type: Int) {
        val frame = JSONObject()
            .put(EVENT, EVENT_MESSAGE)
            .put("msg", text)
            .put("lid", lid)
            .put("type", type)
        sentMessages[lid] = frame
        sendFrame(frame)
    }

    /**
     * Sends the message with local id [lid] again; false when the socket is not open.
     */
    fun retry(text: String, lid: Long): Boolean {
        if (!isConnected()) return false
        return sendFrame(
            sentMessages[lid]
                ?: JSONObject().put(EVENT, EVENT_MESSAGE).put("msg", text).put("lid", lid).put("type", 0)
        )
    }

    fun addReaction(emoji: String, puid: String, ts: Long) {
        sendFrame(reactionFrame(ChatMessageAdapter.ON_ADD_REACTION, emoji, puid, ts))
    }

    fun removeReaction(emoji: String, puid: String, ts: Long) {
        sendFrame(reactionFrame(ChatMessageAdapter.ON_REMOVE_REACTION, emoji, puid, ts))
    }

    private fun reactionFrame(event: String, emoji: String, puid: String, ts: Long): JSONObject {
        return JSONObject().put(EVENT, event).put("emoji", emoji).put("puid", puid).put("ts", ts)
    }

    private fun sendFrame(frame: JSONObject): Boolean {
        val socket = client
        if (socket == null || !socket.isOpen) return false
        socket.send(frame.toString())
        lastActive = System.currentTimeMillis()
        return true
    }

    private fun getSocketUrl(): String {
        val base = System.getProperty("brinetia.baseUrl", CommunicationManager.BASE_URL)
        // https becomes wss and http becomes ws
        return base.replaceFirst(Regex("^http"), "ws") + path
    }

    private fun dispatch(json: JSONObject) {
        val emoji = JSONParser.parseJSONString(json, "emoji")
        val puid = JSONParser.parseJSONString(json, "puid")
        val ts = JSONParser.parseJSONLong(json, "ts", 0)
        when (JSONParser.parseJSONString(json, EVENT)) {
            EVENT_CONNECT -> onRoomConnect?.invoke(json)
            EVENT_MESSAGE -> onMessage?.invoke(json)
            EVENT_ACK -> {
                sentMessages.remove(JSONParser.parseJSONLong(json, "lid", 0))
                onAcknowledgement?.invoke(json)
            }
            EVENT_ERROR -> onException?.invoke(json)
            ChatMessageAdapter.ON_ADD_REACTION -> onAddReaction?.invoke(emoji, puid, ts)
            ChatMessageAdapter.ON_REMOVE_REACTION -> onRemoveReaction?.invoke(emoji, puid, ts)
            EVENT_REACTION_ACK -> onReactionAcknowledgement?.invoke(
                JSONParser.parseJSONString(json, "name"), emoji, puid, ts
            )
        }
    }
}
