package com.brinetia.brinetia.chat

import java.io.Serializable

/**
 * One emoji reaction on a chat message: how many users reacted with it and whether the local user
 * is one of them.
 */
class Reaction(val emoji: String, var count: Int, var userReacted: Boolean) : Serializable
