/*
 * Shows a contest's participants in a paginated list headed by the contest's winner card. Once the
 * view exists, it loads the first page, stamped with the current time, and parses the
 * "participants" array into users for the shared adapter. Only a non-empty first page registers
 * the scroll callback, which requests later pages keyed by the adapter's paging stamp. The
 * mRequesting and mFinished flags keep at most one page request in flight and stop paging once a
 * page adds no users.
 */
package com.brinetia.brinetia.contests

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.profile.LoaderUser
import com.brinetia.brinetia.profile.UserListAdapter
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.LoaderView
import org.json.JSONArray
import org.json.JSONObject

class FragmentContestParticipants : Fragment() {

    /**
     * Created once per fragment instance and attached to the recycler each time onViewCreated
     * runs.
     */
    private val mAdapter: UserListAdapter = UserListAdapter(0, R.attr.colorBackgroundDark)
    private var mLoader: LoaderView? = null
    private var mRecyclerView: PaginatedRecycler? = null
    private var mRequesting: Boolean = false
    private var mFinished: Boolean = false
    private var mContest: Contest? = null

    /**
     * Entries for which JSONParser.parseJSONObject returns null are skipped rather than failing
     * the whole list; for example, five elements with one unparseable give four users.
     */
    private fun createListOfUsers(data: JSONArray): List<User> {
        val length: Int = data.length()
        val users: MutableList<User> = ArrayList()
        for (i in 0 until length) {
            val current: JSONObject = (JSONParser.parseJSONObject(data, i)) ?: continue
            val user = User(current)
            users.add(user)
        }
        return users
    }

    private fun fetchParticipants(c: Context) {
        mLoader?.show()
        CommunicationManager.getInstance()
            .getContestParticipants(
                c,
                mContest?.contestId ?: "",
                System.currentTimeMillis(),
                object : BrinetiaHttpResponseHandler() {
                    override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                        mLoader?.cancel()
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(c, errorDomain, errorMessage, errCode)
                    }

                    override fun onSuccess(response: BrinetiaServerResponse) {
                        val data: JSONArray = JSONParser.parseJSONArray(
                            response.data, "participants")
                        setUpAdapter(c, users = createListOfUsers(data))
                    }
                })
    }

    private fun setUpAdapter(context: Context, users: List<User>) {
        mLoader?.cancel()
        // The winner card is added before the empty check, so a contest with no participants still
        // shows its header.
        mContest?.let { mAdapter.addContestWinner(it) }
        // Returning here skips setGetMoreItems, so after an empty first page this view never
        // requests more pages.
        if (users.isEmpty()) {
            return
        }
        mAdapter.addUsers(users)
        mRecyclerView?.setGetMoreItems {
            // Scroll callbacks can fire repeatedly, and this guard drops them while a request is
            // pending or after the last page.
            if (!mFinished && !mRequesting) {
                mRequesting = true
                mAdapter.addLoader(LoaderUser())
                CommunicationManager.getInstance()
                    .getContestParticipants(
                        context,
                        mContest?.contestId,
                        mAdapter.getPagingStamp(),
                        object : BrinetiaHttpResponseHandler() {
                            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
                                // Clearing the flag after a failure lets the next scroll retry the
                                // same page.
                                mRequesting = false
                                mAdapter.removeLoader()
                            }

                            override fun onSuccess(response: BrinetiaServerResponse) {
                                val data: JSONArray = JSONParser.parseJSONArray(
                                    response.data,
                                    "participants"
                                )
                                // The return value of addUsers is taken as the number of users
                                // added, and zero marks the end of the list.
                                if (mAdapter.addUsers(createListOfUsers(data)) == 0) {
                                    mFinished = true
                                }
                                mRequesting = false
                                mAdapter.removeLoader()
                            }
                        })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing argument falls back to an empty id; if the lookup then returns null, the first
        // request sends an empty contest id.
        val contestId = arguments?.getString("contest_id") ?: ""
        mContest = ContestManager.getContestById(contestId)
        return inflater.inflate(R.layout.recycler_view_paginated, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown timers of rows such as WinnerHolder so they do not keep ticking
        // after the fragment is destroyed.
        Timer.cancelAllTimerViews(mRecyclerView)
    }

    override fun onResume() {
        super.onResume()
        mAdapter.checkUsers()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view.findViewById(R.id.recycler)
        mRecyclerView?.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        mRecyclerView?.adapter = mAdapter
        mLoader = view.findViewById(R.id.loader)
        fetchParticipants(view.context)
    }
    /**
     * Later page requests read mContest, so they use this contest's id from now on, and the winner
     * card is refreshed with its data.
     */
    fun updateContest(contest: Contest) {
        mContest = contest
        mAdapter.addContestWinner(contest)
    }
}
