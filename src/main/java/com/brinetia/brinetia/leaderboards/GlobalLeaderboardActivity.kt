/*
 * Shows the global leaderboard and fetches it through CommunicationManager, both on creation and
 * on pull-to-refresh. A successful response builds a Leaderboard, keeps it in mLeaderboard and
 * binds it to the leaderboard view. Both callbacks dismiss the spinner and stop the refresh
 * indicator, and a failure also opens an error dialog. Leaving the screen plays a slide-to-bottom
 * exit animation, and the on-screen back button does nothing while a tutorial should be shown.
 */
package com.brinetia.brinetia.leaderboards

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.SweetLoader
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils

class GlobalLeaderboardActivity : BrinetiaActivity() {
    /**
     * Shown only for the first load on creation, not for swipe refreshes, and dismissed by both
     * fetch callbacks.
     */
    private var mProgressDialog: SweetLoader? = null
    /**
     * Holds the most recent successfully fetched leaderboard and stays null until the first
     * success.
     */
    private var mLeaderboard: Leaderboard? = null
    private var mSwipeContainer: SwipeRefreshLayout? = null

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the slide-to-bottom animation replaces the default exit transition.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_global_leaderboard)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarPrimary)

        //init progress spinner
        mProgressDialog = SweetLoader(this)

        //setup pull to refresh
        mSwipeContainer = findViewById(R.id.swipe_container)
        mSwipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchLeaderboard()
            }
        })
        mSwipeContainer?.setColorSchemeColors(this.getAttrColor(R.attr.colorAccent))

        // With no leaderboard held, show the spinner and fetch; otherwise bind the held one with
        // no network call.
        if(mLeaderboard == null) {
            mProgressDialog?.show()
            fetchLeaderboard()
        } else {
            mLeaderboard?.setupLeaderboard(findViewById(R.id.leaderboard))
        }

        //back button
        val backButton = findViewById<View>(R.id.back_button) as Button
        backButton.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View){
                //don't call onBackPressed() if we are showing a tutorial
                if(TutorialOverlay.shouldShowTutorial(this@GlobalLeaderboardActivity)){
                    return
                }
                onBackPressed()
            }
        })
    }

    private fun fetchLeaderboard(){
        val comm : CommunicationManager = CommunicationManager.getInstance()
        comm.getLeaderboard(this, "", false, object: BrinetiaHttpResponseHandler() {

            override fun onSuccess(response: BrinetiaServerResponse) {
                // Each success replaces the held leaderboard with a new one built from the
                // response data and rebinds the view.
                mLeaderboard = Leaderboard(this@GlobalLeaderboardActivity, response.data)
                mLeaderboard?.setupLeaderboard(findViewById(R.id.leaderboard))
                mProgressDialog?.dismiss()
                // Stops the pull-to-refresh indicator and has no effect when the fetch was not
                // started by a swipe.
                mSwipeContainer?.isRefreshing = false
            }
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int){
                mProgressDialog?.dismiss()
                mSwipeContainer?.isRefreshing = false
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@GlobalLeaderboardActivity, errorDomain, errorMessage, errCode)
            }
        })
    }
}
