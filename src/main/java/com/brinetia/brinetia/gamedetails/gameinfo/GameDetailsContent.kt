/*
 * Declares what a game-details screen implementation must hold: the game and context, an optional
 * button, the paginated list with its adapter, and a video view. Implementers also keep a web-view
 * scroll offset, several pause flags and a countdown timer. setUpGameDetails receives the bottom
 * sheet, view, arguments and fragment attach state to set the content up, while updateBadges and
 * the two startVideo overloads act on it afterwards.
 */
package com.brinetia.brinetia.gamedetails.gameinfo

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.video.BrinetiaS3VideoView

interface GameDetailsContent {
    var mGame: Game
    var mContext: Context
    var mGameButton: GameDetailsButton?
    var recyclerView: PaginatedRecycler?
    var videoView: BrinetiaS3VideoView?
    var adapter: GameDetailsAdapter?


    var currentWebViewScrollY: Int

    /**
     * Dialog, user and page pauses are tracked separately beside an overall mPaused flag, and the
     * interface leaves how they combine to implementers.
     */
    var mDialogPaused: Boolean
    var mUserPaused: Boolean
    var mPagePaused: Boolean
    var mPaused: Boolean

    var countDownTimer: CountDownTimer?

    fun setUpGameDetails(bottomSheet: GameDetailsBottomSheet?,
                         view: View,
                         game: Game,
                         arguments: Bundle?,
                         activity: Activity?,
                         layoutInflater: LayoutInflater,
                         isAdded: Boolean,
                         isDetached: Boolean)

    fun updateBadges(view: View)
    fun startVideo()
    fun startVideo(withFade: Boolean,
                   instantly: Boolean)
}
