/*
 * Builds the walkthrough page list from the remote walkthrough feature and decides whether to show
 * it. initialize must run before getData or shouldShow, since pages start empty; each call
 * rebuilds the list from scratch.
 */
package com.brinetia.brinetia.profile.create.walkthrough

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.AppsflyerManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.utils.FeatureManager

object WalkthroughManager {
    const val WALKTHROUGH_SEEN = "walkthrough_seen"

    private var preInstalledOnly = false;
    private val pages = mutableListOf<WalkthroughData>()

    data class WalkthroughData(val animation: Int,
                               val text: String,
                               val index: Int)

    fun getData(page: Int): WalkthroughData?{
        return pages.getOrNull(page)
    }

    private fun getAnimation(page: Int): Int {
        return when(page){
            1 -> R.raw.walkthrough1
            2 -> R.raw.walkthrough2
            3 -> R.raw.walkthrough3
            else -> 0
        }
    }

    fun initialize(){
        pages.clear()
        val walkthrough = FeatureManager.getFeature("walkthrough")
        preInstalledOnly = walkthrough.getBooleanParam("preinstalled_only", false)
        for( i in 1 .. 3){
            val text = walkthrough.getStringParam("text_$i")
            // Slots with empty text are skipped, but index keeps the slot position: if only text_2
            // is empty, pages holds two entries with indices 0 and 2.
            if(text.isNotEmpty()){
                val animation = getAnimation(i)
                pages.add(WalkthroughData(animation, text, i-1))
            }
        }
    }

    fun shouldShow(context: Context): Boolean{
        val hasSeen = PrefUtils.getInt(WALKTHROUGH_SEEN) != 0
        val preInstalled = AppsflyerManager.isAppPreInstalled(context)
        // Shown only if not yet seen and pages exist; when preInstalledOnly is set, the app must
        // also be pre-installed.
        return !hasSeen && pages.isNotEmpty() && (preInstalled || !preInstalledOnly)
    }

    fun setSeen(){
        PrefUtils.saveToPrefs(WALKTHROUGH_SEEN, "1")
    }
}
