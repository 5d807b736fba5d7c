/*
 * Shows one contest, found by the id in the launching intent, in a paged view with a top bar. The
 * contest phase is recorded on creation and again on pause. On resume, the pages are rebuilt only
 * if the phase has changed, and the same page stays selected. Leaving through the top-bar back
 * button or system back plays a fade-out transition.
 */
package com.brinetia.brinetia.contests

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R

class ContestActivity : BrinetiaActivity() {

    private var mContest: Contest? = null
    private var mViewPager: ContestViewPager? = null
    /**
     * Stays null when no contest is found, so onResume skips the phase comparison in that case.
     */
    private var mState: Int? = null

    private fun setUpTopBar() {
        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.fadeout)
        }

        val title = findViewById<TextView>(R.id.title)
        title.text = mContest?.title
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.fadeout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contest)
        // A missing extra becomes an empty id, and the lookup that follows decides whether the
        // screen opens.
        val contestId = intent.getStringExtra(CONTEST_ARG) ?: ""
        val participantsFlag: Boolean = intent.getBooleanExtra(PARTICIPANTS_ARG, false)

        // If no contest matches, the activity closes before any pager or top bar is set up.
        mContest = ContestManager.getContestById(contestId)
        if (mContest == null) {
            finish()
            return
        }

        mState = mContest?.contestState

        mViewPager = findViewById<ContestViewPager>(R.id.viewpager)
        mViewPager?.setupViewPager(this, supportFragmentManager, mContest?.contestId?:"")

        setUpTopBar()

        // Opens page index 1 when the intent asks for participants.
        if (participantsFlag) {
            mViewPager?.currentItem = 1
        }
    }

    override fun onPause() {
        super.onPause()
        mState = mContest?.contestState
    }

    override fun onResume() {
        super.onResume()

        // If the contest state changed while the activity was hidden, rebuild the pages
        if (mState != null && mState != mContest?.contestState) {
            mState = mContest?.contestState
            mViewPager?.let {
                // The selected page is saved before setupViewPager and restored after it, so the
                // rebuild does not move the user to another page.
                val startingItem = it.currentItem
                it.setupViewPager(this, supportFragmentManager, mContest?.contestId?:"")
                it.currentItem = startingItem
            }
        }
    }

    /**
     * Passes a refreshed contest to the pager only; mContest is not replaced, so the phase checks
     * in onPause and onResume still read the contest found in onCreate.
     */
    fun updateContest(contest: Contest) {
        mViewPager?.updateContest(contest)
    }

    companion object {
        const val CONTEST_ARG: String = "contest_id"
        const val PARTICIPANTS_ARG: String = "participants_arg"
        const val FINISHED_ARG: String = "contest_finished"
    }
}
