/*
 * Shows a full-screen dialog that tells the local user the outcome of a contest found by the id in
 * the intent. Once the contest is found, it records the dialog as seen through ContestManager,
 * then fills in the prize image and a title with an icon inserted. The message shown depends on
 * whether the user won, completed the contest without winning, or neither. Views are looked up as
 * nullable, so a layout that lacks one of them only skips that part.
 */
package com.brinetia.brinetia.contests

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.FullscreenDialogActivity
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton

class ContestCompleteActivity : FullscreenDialogActivity() {

    private fun loadAvatar(avatarUrl: String) {
        val avatarImage: ImageView? = findViewById(R.id.avatar_image)
        if (avatarImage != null) {
            ImageHelper.displayImageFromUrl(avatarUrl, avatarImage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ScreenUtils.setDarkStatusBar(this)

        setContentView(R.layout.activity_contest_complete)

        val contestId = intent.getStringExtra("contest_id")
        // If no contest matches, onCreate returns with the layout shown but nothing filled in and
        // nothing recorded as seen.
        val contest = ContestManager.getContestById(contestId) ?: return

        // This runs before any view is filled in, so it happens every time a contest is found.
        ContestManager.setLastContestDialogSeen(this@ContestCompleteActivity)

        // Shown only for non-unit prizes with a non-empty URL; the image is cleared first so that
        // no earlier drawable remains while the new one loads.
        if (!contest.isUnitPrize && contest.prizeImage.isNotEmpty()) {
            val contestImage: ImageView? = findViewById(R.id.contest_image)
            if (contestImage != null) {
                contestImage.setImageDrawable(null)
                ImageHelper.displayImageFromUrl(contest.prizeImage, contestImage)
            }
        }

        // The contest title goes into the template string and an icon is inserted, sized from 15
        // and 20 through ScreenUtils.getPixels. The displayed title then starts from the second
        // character of that result.
        val titleTemp = getString(R.string.contest_complete_title)
        val textWithDrawable = StringHelper.insertDrawable(
            StringHelper.insertString(titleTemp, contest.title),
            createDrawable(this@ContestCompleteActivity, R.drawable.icon_contests),
            ScreenUtils.getPixels(this@ContestCompleteActivity, 15),
            ScreenUtils.getPixels(this@ContestCompleteActivity, 20))

        val title: TextView? = findViewById(R.id.title)
        title?.text = textWithDrawable.subSequence(1, textWithDrawable.length)

        val winnerSubtitle: TextView? = findViewById(R.id.winner_subtitle)
        val winnerName: TextView? = findViewById(R.id.winner_name)

        val message: BrinetiaTextView? = findViewById(R.id.message)
        val congrats: BrinetiaTextView? = findViewById(R.id.congrats_text)

        val submit: PressableButton? = findViewById(R.id.button)

        val messageString: String
        val submitString: String
        // The winner check comes first, so a winner who is also complete gets the won branch.
        // Because isComplete requires joined, a user who never joined falls to the last branch and
        // sees only the winner's avatar and name.
        if (contest.isWinner) {
            winnerSubtitle?.text = ""
            congrats?.setText(R.string.contest_complete_subtitle_won)
            message?.setText(R.string.contest_complete_body_won)
            message?.setTextColor(getAttrColor(this@ContestCompleteActivity, R.attr.colorBodyText))
            messageString = getString(R.string.contest_complete_button_won)
            submitString = messageString
            submit?.setMainString(submitString)
        } else if (contest.isComplete) {
                loadAvatar(contest.winnerAvatar)
                winnerName?.text = contest.winnerName
            message?.setText(R.string.contest_complete_body_lost)
            submitString = getString(R.string.contest_complete_button_lost)
            submit?.setMainString(submitString)
        } else {
            loadAvatar(contest.winnerAvatar)
            winnerName?.text = contest.winnerName
        }

        return
    }

    // The acknowledge button only closes the dialog.
    override fun setUpButton() {
        findViewById<View?>(R.id.button)?.setOnClickListener { finish() }
    }
}
