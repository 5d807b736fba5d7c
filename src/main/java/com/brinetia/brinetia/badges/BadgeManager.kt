/*
 * Keeps an in-memory cache of badge arrays per pid for whichever local user is signed in, plus a
 * set of pids that have an active chat badge. fetchBadges drops both caches when the local user's
 * uid differs from the remembered one. It then answers from the cache unless the pid is marked
 * dirty or missing, in which case it asks CommunicationManager for that pid's badges. Results are
 * stored through setBadges, and single entries are edited in place by setBadgeToRedeemed.
 */
package com.brinetia.brinetia.badges

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.user.UserManager
import org.json.JSONArray

object BadgeManager {
    private var badges: HashMap<String, JSONArray> = HashMap()
    /**
     * pids whose cached badges must be refetched; a mark lasts until fetchBadges issues a request
     * for that pid or clearBadges runs.
     */
    @Volatile private var dirtyBits: HashSet<String> = HashSet()
    private var hasActiveChatBadges: HashSet<String> = HashSet()
    /**
     * Owner of the cached data; fetchBadges compares it with the current local user's uid to
     * decide whether to drop the caches.
     */
    private var uid: String = "placeholder"

    @Synchronized private fun removeDirtyBit(pid: String) {
        dirtyBits.remove(pid)
    }

    @Synchronized fun addDirtyBit(pid: String) {
        dirtyBits.add(pid)
    }

    @Synchronized fun clearBadges() {
        badges.clear()
        dirtyBits.clear()
        hasActiveChatBadges.clear()
        // Resetting uid makes the next fetchBadges treat the signed-in user as new and empty the
        // caches again.
        uid = "placeholder"
    }

    fun fetchBadges(context: Context, pid: String, callback: BadgesHttpResponseHandler) {
        // With no local user the call returns without invoking the callback.
        val currentUid = UserManager.localUser()?.uid ?: return
        if (currentUid != uid) {
            uid = currentUid
            refreshLists()
        }
        // A cached entry counts only when the pid is not dirty, so a dirty pid with an entry still
        // goes to the network.
        if (!needsUpdating(pid) && badges.containsKey(pid)) {
            callback.onBadgesHit(badges[pid])
        } else {
            CommunicationManager.getInstance().getGameBadges(context, pid, callback)
            // The dirty mark is cleared as soon as the request is sent, not when the response
            // arrives.
            if (needsUpdating(pid)) {
                removeDirtyBit(pid)
            }
        }
    }

    fun hasActiveChatBadge(pid: String): Boolean {
        return hasActiveChatBadges.contains(pid)
    }

    fun needsUpdating(pid: String): Boolean {
        return (dirtyBits.contains(pid))
    }

    fun refreshLists() {
        // Fresh instances replace the old ones rather than clearing them in place.
        badges = HashMap()
        hasActiveChatBadges = HashSet()
    }

    fun setActiveChatBadge(pid: String, hasChatBadge: Boolean) {
        if (hasChatBadge && !hasActiveChatBadge(pid))
            hasActiveChatBadges.add(pid)
        else if (!hasChatBadge && hasActiveChatBadge(pid))
            hasActiveChatBadges.remove(pid)
    }

    fun setBadgeToRedeemed(pid: String, position: Int) {
        val badgeList = badges[pid]
        if (badgeList != null) {
            val badge = JSONParser.parseJSONObject(badgeList, position)
            if (badge != null) {
                // State 2 is written into the parsed object, and putting it back at the same index
                // replaces the old entry; if the pid is not cached or parsing fails, nothing
                // changes.
                badge.put("state", 2)
                badgeList.put(position, badge)
                badges[pid] = badgeList
            }
        }
    }

    fun setBadges(pid: String, jsonBadges: JSONArray) {
        badges[pid] = jsonBadges
    }

    open class BadgesHttpResponseHandler : BrinetiaHttpResponseHandler() {
        open fun onBadgesHit(jsonBadges: JSONArray?) {}
    }
}
