package com.brinetia.brinetia.gamedetails.gameinfo

import android.os.Bundle
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.sheets.GenericBottomSheet

/**
 * The game's info tab in a bottom sheet, shown over another screen: the video plays at once and
 * "more details" opens the full game details screen. Arguments: the Game under
 * "com.brinetia.brinetia.GAME_DETAILS".
 */
class GameDetailsBottomSheet : GenericBottomSheet(), GameDetailsContent by GameDetailsContentImpl() {

    override val layout: Int = R.layout.fragment_game_details

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val game = arguments?.getSerializable("com.brinetia.brinetia.GAME_DETAILS") as? Game
        if (game == null) {
            dismiss()
            return
        }
        mContext = view.context
        setUpGameDetails(this, view, game, arguments, activity, layoutInflater, isAdded, isDetached)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        videoView?.destroy()
        countDownTimer?.cancel()
        adapter?.gameDetailsLevelHolder?.cancelTimer()
    }
}
