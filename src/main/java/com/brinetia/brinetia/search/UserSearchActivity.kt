/*
 * Runs user search on top of SearchActivity. search() asks the server for pages of
 * USER_RESULT_SIZE users, and parseUserList turns each response into User objects. onSearched
 * replaces the adapter with a new UserListAdapter, while onPaginated appends to it. Both set
 * endReached once a page comes back short. onCreate wires the optional invite button only when the
 * layout has one and handler is already set.
 */
package com.brinetia.brinetia.search

import com.brinetia.brinetia.profile.LoaderUser
import android.os.Bundle
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.bonus.invite.InviteHelper
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.profile.UserListAdapter
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.views.pressableviews.PressableButton
import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject

class UserSearchActivity: SearchActivity<User>()
{
    private var inviteButton: PressableButton? = null
    /**
     * Reads data.users.hit and builds one User from each entry's "fields" object. A JSONException
     * stops the loop and returns the users built so far, so a missing "users" key gives an empty
     * list.
     */
    private fun parseUserList(data: JSONObject): List<User>
    {
        val users: MutableList<User> = LinkedList()
        try
        {
            val json = data.getJSONObject("users")
            val hit = json.getJSONArray("hit")
            var i = 0
            val size = hit.length()
            while (i < size)
            {
                val `object` = hit.getJSONObject(i).getJSONObject("fields")
                val user = User(`object`)
                users.add(user)
                i++
            }
        }
        catch (e: JSONException)
        {
            // keep whatever was parsed before the malformed entry
        }
        return users
    }

    override fun getBackgroundText(): String
    {
        return getString(R.string.search_users_background)
    }

    override fun getEmptyImageResource(): Int
    {
        return R.drawable.no_results_bear
    }

    override fun getEmptyText(): String
    {
        return getString(R.string.search_empty)
    }

    override fun getHint(): String
    {
        return getString(R.string.search_hint_people)
    }

    override fun getLoader(): User
    {
        return LoaderUser()
    }

    override fun getSuggestions(query: String, callback: BrinetiaHttpResponseHandler)
    {
        CommunicationManager.getInstance().getUserSuggestions(this, query, callback)
    }

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        inviteButton = findViewById(R.id.invite_button)
        // If handler or the view is missing, the invite button is left as the layout defines it.
        if (handler != null)
        {
            if (inviteButton != null)
            {
                InviteHelper.setUpInviteButton(this, inviteButton!!, handler!!)
                inviteButton!!.setMainString(getString(R.string.search_invite))
                inviteButton?.visibility = View.VISIBLE
            }
        }
    }

    override fun onPaginated(data: JSONObject)
    {
        val users: List<User> = parseUserList(data)
        // A page shorter than 12 marks the end. For example, a final page of exactly 12 leaves
        // endReached false, so one more request runs; it returns 0 users, and 0 < 12 then ends
        // paging.
        endReached = users.size < USER_RESULT_SIZE
        (adapter as? UserListAdapter)?.addUsers(users)
    }

    override fun onResume()
    {
        super.onResume()
        inviteButton?.removeLoad(true)
        (adapter as? UserListAdapter)?.checkUsers()
    }

    override fun onSearched(data: JSONObject)
    {
        val users: List<User> = parseUserList(data)
        endReached = users.size < USER_RESULT_SIZE
        // A fresh adapter for each new search drops the previous results; later pages are appended
        // to this one.
        adapter = UserListAdapter(2, R.attr.colorBackground)
        (adapter as? UserListAdapter)?.addUsers(users)
    }

    override fun search(query: String, paginated: Boolean, callback: BrinetiaHttpResponseHandler)
    {
        // Pagination passes the number of items already listed, for example 24 after two full
        // pages. A new search, or a missing adapter, passes 0.
        val sizeToEnd = (if (paginated) adapter?.getItemCount() else null) ?: 0
        CommunicationManager.getInstance().searchUsers(this, query, USER_RESULT_SIZE, sizeToEnd, callback)
    }

    companion object
    {
        private const val USER_RESULT_SIZE = 12
    }
}
