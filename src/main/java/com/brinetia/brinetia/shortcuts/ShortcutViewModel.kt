/*
 * Builds a home-screen shortcut for one game and decides, from a remote feature's parameters,
 * whether shortcuts are allowed for that game and which triggers may create them. The init block
 * reads the game and the local user once. It sets the flags, and may reformat both titles, only
 * when a shortcut manager exists, the feature is enabled and the game is not blacklisted.
 * generateShortcutInfo turns that state into a ShortcutInfo, and shouldUpdateShortcut compares the
 * state with a published one.
 */
package com.brinetia.brinetia.shortcuts

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.RequiresApi
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.timeplay.TimeTrackingKt
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

class ShortcutViewModel(
    shortcutManager: ShortcutManager?,
    feature: FeatureManager.Features.Feature,
    game: Game
) {

    /**
     * Package number of the game; shouldUpdateShortcut treats a shortcut whose id starts with it
     * as belonging to this game.
     */
    private val pid: String
    var allowedForGame: Boolean = false
        private set
    var installTriggerAllowed: Boolean = false
        private set
    var gameLaunchTriggerAllowed: Boolean = false
        private set

    private var title: String
    private var shortName: String
    private val uid: String?

    private val iconUrl: String?

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    internal fun generateShortcutInfo(context: Context, shortcutId: String,
                                      icon: Icon): ShortcutInfo {
        // The icon URL rides along as an intent extra so shouldUpdateShortcut can later read it
        // back from the published shortcut's intent.
        val intent: Intent = TimeTrackingKt.getGameLaunchIntent(context, pid, "from_shortcut", uid)
            .putExtra("game_icon_url", iconUrl)
        return ShortcutInfo.Builder(context, shortcutId)
            .setShortLabel(shortName)
            .setLongLabel(title)
            .setIcon(icon)
            .setIntent(intent)
            .build()
    }

    fun getShortTitle(): String { return shortName }
    fun getFullTitle(): String { return title }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    fun shouldUpdateShortcut(currentShortcut: ShortcutInfo): Boolean {
        val idMismatch = !currentShortcut.id.startsWith(pid)
        val labelMismatch = !title.equals(currentShortcut.longLabel) ||
                !shortName.equals(currentShortcut.shortLabel)
        // A null URL on either side counts as an empty string, so a game with no image URL matches
        // a shortcut that lacks the extra.
        val iconUrlMismatch = (iconUrl ?: "") != (currentShortcut.intent?.getStringExtra("game_icon_url") ?: "")
        // Only this game's shortcuts are ever flagged: with pid "123", id "123_x", equal labels
        // and a changed image URL gives true, while id "456_x" gives false whatever differs.
        return !idMismatch && ( labelMismatch || iconUrlMismatch )
    }

    companion object {
        private const val FEATURE_PARAM_BLACKLIST = "blacklist"
        private const val FEATURE_PARAM_TITLE = "title"
        private const val FEATURE_PARAM_INSTALL_TRIGGER = "on_install"
        private const val FEATURE_PARAM_GAME_LAUNCH_TRIGGER = "on_game_launch"
    }

    init {
        title = game.title ?: ""
        // These defaults remain whenever the feature check or the title format check below fails.
        shortName = game.getChoppedTitle()
        pid = game.packageNumber
        uid = UserManager.localUser()?.uid
        iconUrl = game.imgURL

        // All three flags stay false unless every condition holds, so without a ShortcutManager
        // shortcuts are never allowed.
        if(shortcutManager != null && feature.enabled &&
                !feature.getStringSetFromListParam(FEATURE_PARAM_BLACKLIST)
                    .contains(game.packageNumber)) {
            allowedForGame = true
            installTriggerAllowed = feature.getBooleanParam(FEATURE_PARAM_INSTALL_TRIGGER, false)
            gameLaunchTriggerAllowed = feature.getBooleanParam(
                FEATURE_PARAM_GAME_LAUNCH_TRIGGER, false)

            val titleFormat = feature.getStringParam(FEATURE_PARAM_TITLE)
            // The same format is applied to the chopped title for the short label and to the full
            // title for the long label.
            if(hasContents(titleFormat) && StringHelper.canInsertString(titleFormat)) {
                shortName = StringHelper.insertString(titleFormat, game.getChoppedTitle())
                title = StringHelper.insertString(titleFormat, game.title)
            }
        }
    }
}
