/*
 * Shows a paginated list of the users that one account follows or is followed by, chosen through
 * intent extras. onCreate reads the extras and wires the views, and it calls populateUsers only
 * when a uid extra is present. populateUsers requests the first page stamped with the current
 * time. Its success handler parses the "following" or "followers" array into User objects and
 * passes them to setUpAdapter, which fills the adapter and installs the recycler's getMoreItems
 * callback for later pages. maxReturned and isRequesting are shared by those callbacks: one stops
 * paging after a short page, the other keeps to one page request at a time.
 */
package com.brinetia.brinetia.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.search.UserSearchActivity
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView
import com.brinetia.brinetia.views.pressableviews.PressableButton
import org.json.JSONArray
import java.util.ArrayList

class UserListActivity : BrinetiaActivity() {

    companion object {
        /**
         * A page with fewer users than this is taken as the last one; for example, a page of 12
         * sets maxReturned and no further pages are requested.
         */
        const val MIN_FETCH_THRESHOLD = 30

        const val EXTRA_IMAGE = "follow_image"
        const val EXTRA_TITLE = "title"
        const val EXTRA_FOLLOWING = "isFollowing"
        const val EXTRA_UID = "uid"
    }

    /**
     * Built eagerly, so onResume can call checkUsers even when no uid extra was given and the list
     * was never set up.
     */
    private var adapter: UserListAdapter = UserListAdapter(UserListAdapter.ADAPTER_TYPE_OTHER, R.attr.colorBackground)

    private var recyclerView: PaginatedRecycler? = null
    /**
     * Stays empty if EXTRA_UID is missing, and then nothing is requested.
     */
    private var uid: String = ""
    private var isFollowingList: Boolean = false

    private var findFriends: PressableButton? = null
    private var loader: LoaderView? = null
    private var noUsersMessages: BrinetiaTextView? = null
    private var noFriendsImage: ImageView? = null

    /**
     * Set once a page returns fewer than MIN_FETCH_THRESHOLD users and never reset, so paging
     * stops for the life of this screen.
     */
    private var maxReturned: Boolean = false
    /**
     * Guards getMoreItems, so calls made while a page request is pending return at once.
     */
    private var isRequesting: Boolean = false


    override fun onResume() {
        super.onResume()

        // Re-syncs follow flags with FollowingAndBlockManager, so follow changes made while
        // another screen was on top show here on return.
        adapter.checkUsers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView (R.layout.activity_list_users)

        val title = findViewById<TextView>(R.id.title)
        title.text = intent.getStringExtra(EXTRA_TITLE)

        val emptyImage = findViewById<ImageView>(R.id.empty_chat_image)
        // Falls back to the no_followers_bear drawable when the caller passes no image.
        emptyImage.setImageResource(intent.getIntExtra(EXTRA_IMAGE, R.drawable.no_followers_bear))

        val backArrow = findViewById<View>(R.id.backArrow)
        backArrow.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
        }

        // Defaults to the following list when the extra is absent.
        isFollowingList = intent.getBooleanExtra(EXTRA_FOLLOWING, true)
        val uidIntent = intent.getStringExtra(EXTRA_UID)
        // Without a uid, none of the list views below are set up and no request is made; only the
        // title, image and back arrow are active.
        if(uidIntent != null) {
            uid = uidIntent

            recyclerView = findViewById(R.id.user_list)

            recyclerView?.layoutManager = LinearLayoutManager (this, RecyclerView.VERTICAL, false)

            // Disables item animations, so inserting loader rows and pages updates the list
            // without animating rows.
            recyclerView?.itemAnimator = null
            recyclerView?.adapter = adapter

            findFriends = findViewById(R.id.friend_button)
            findFriends?.setMainString(getString(R.string.find_people))

            noUsersMessages = findViewById(R.id.empty_chat_text)
            noFriendsImage = findViewById(R.id.empty_chat_image)

            loader = findViewById(R.id.search_load)

            findFriends?.setOnClickListener { view ->
                startActivity(Intent(view.context, UserSearchActivity::class.java))
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }

            // The empty-state views start hidden and are only shown by setUpAdapter when the first
            // page comes back empty.
            hideFindFriends()
            populateUsers()
        }
    }

    private fun hideFindFriends() {
        findFriends?.visibility = View.GONE
        noUsersMessages?.visibility = View.GONE
        noFriendsImage?.visibility = View.GONE
    }

    private fun showFindFriends() {
        findFriends?.visibility = View.VISIBLE
        noUsersMessages?.visibility = View.VISIBLE
        noFriendsImage?.visibility = View.VISIBLE

    }

    /**
     * The first request uses the current time as its paging stamp; later pages use
     * adapter.getPagingStamp instead.
     */
    private fun populateUsers() {
        loader?.show()

        val handler = object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                loader?.cancel()

                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@UserListActivity, errorDomain, errorMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                // The array key must match the request made below: the following list reads
                // "following", and the followers list reads "followers".
                val jsonArray = if (isFollowingList) {
                    JSONParser.parseJSONArray(response.data, "following")
                } else {
                    JSONParser.parseJSONArray(response.data, "followers")
                }
                setUpAdapter(createListOfUsers(jsonArray))
            }
        }

        if (isFollowingList) {
            CommunicationManager.getInstance().getFollowing(this, uid, System.currentTimeMillis(), handler)
        } else {
            CommunicationManager.getInstance().getFollowers(this, uid, System.currentTimeMillis(), handler)

        }
    }

    /**
     * Handles only the first page. An empty page shows the empty state and returns before any
     * pagination callback is installed, so no further pages are ever requested.
     */
    private fun setUpAdapter(users: List<User>) {
        loader?.cancel()

        if(users.isEmpty()) {
            showFindFriends()
            return
        }

        // For example, a first page of 20 users marks the list complete, so the callback below
        // returns without requesting more.
        if(users.size < MIN_FETCH_THRESHOLD && users.isNotEmpty()) maxReturned = true

        adapter.addUsers(users)

        recyclerView?.getMoreItems = getMoreItems@{
            // Expected early returns
            if (isRequesting || users.isEmpty() || maxReturned) return@getMoreItems


            isRequesting = true
            // The loader row is appended before the request. Both handlers remove it and clear
            // isRequesting, so a failed page can be requested again on the next trigger.
            adapter.addLoader(LoaderUser())

            val handler = object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog (this@UserListActivity, errorDomain, errorMessage, errCode)
                    adapter.removeLoader()

                    isRequesting = false
                }

                override fun onSuccess(response: BrinetiaServerResponse) {

                    val jsonArray = JSONParser.parseJSONArray (response.data, if (isFollowingList) "following" else "followers")
                    val listOfUsers = createListOfUsers(jsonArray)

                    // addUsers returns only the count of users that were actually new, so a page
                    // of 30 with 5 already shown counts as 25 and ends paging.
                    if(adapter.addUsers (listOfUsers) < MIN_FETCH_THRESHOLD) {
                        maxReturned = true
                        adapter.addFindFriendsButton()
                    }

                    adapter.removeLoader()

                    isRequesting = false
                }
            }

            if (isFollowingList) {
                // Later pages are keyed by the oldest followStamp currently in the adapter rather
                // than by the current time.
                CommunicationManager.getInstance().getFollowing(this@UserListActivity, uid, adapter.getPagingStamp(), handler)
            } else {
                CommunicationManager.getInstance().getFollowers(this@UserListActivity, uid, adapter.getPagingStamp(), handler)
            }
        }
    }

    /**
     * Entries that JSONParser does not return as an object are skipped, so the list can be shorter
     * than the array; an empty array gives an empty list.
     */
    fun createListOfUsers(data: JSONArray): List<User> {
        val items = data.length()
        val listOfNewUsers = ArrayList<User>()

        for(i in 0 until items) {
            val itemJSON = JSONParser.parseJSONObject(data, i) ?: continue
            val user = User(itemJSON)
            listOfNewUsers.add(user)
        }

        return listOfNewUsers
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Uses the same exit animation as the back arrow.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
}
