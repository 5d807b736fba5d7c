package com.brinetia.brinetia.user

/**
 * Singleton responsible to manage both the whole following list & the local block list for a user
 */
object FollowingAndBlockManager {
    private val users: MutableList<User> = mutableListOf()
    /**
     * A false value records a removed block and reads the same as an unknown uid.
     */
    private val blocked: HashMap<String, Boolean> = hashMapOf()

    /**
     * Add user to the blocked list
     *
     * @param uid User's uid (from the user blocked)
     * @param block True if this is an active block relation and False if it was removed
     */
    fun addToBlock(uid: String, block: Boolean) {
        blocked[uid] = block

    }

    /**
     * Add a user to the following list, replacing any entry with the same uid
     *
     * @param toAdd User to be added
     */
    fun addUser(toAdd: User) {
        val uid: String = toAdd.uid
        // Removing then adding keeps one entry per uid; a replaced user moves to the end of the
        // list.
        val user: User? = getUser(uid)  // Get user
        if (user != null) {
            users.remove(user)
        }
        users.add(toAdd)
    }

    /**
     * Clears both the following list and the block list
     */
    fun destroy() {
        users.clear()
        blocked.clear()
    }

    /**
     * Check if user is blocking a different user
     *
     * @param uid User's uid (from the user blocked)
     *
     * @return true if this is an active block relation, false if it was removed or is unknown
     */
    fun getBlockRelation(uid: String): Boolean {
        return blocked[uid] ?: false
    }

    /**
     * Get a specific user from following list, if not following, return null
     *
     * @param uid User's uid
     */
    fun getUser(uid: String): User? {
        for (user: User in users) {
            if (user.uid == uid) {
                return user
            }
        }
        return null
    }

    /**
     * Get the whole following list
     */
    fun getUsers(): List<User> {
        // Returns a new list, so later changes to the following list don't show in it.
        return users.toList()
    }
}
