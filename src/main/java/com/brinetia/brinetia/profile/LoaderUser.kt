package com.brinetia.brinetia.profile

import com.brinetia.brinetia.user.User

/**
 * Placeholder row that UserListAdapter shows while the next page of users loads.
 */
class LoaderUser : User() {
    override fun isLoader(): Boolean {
        return true
    }
}
