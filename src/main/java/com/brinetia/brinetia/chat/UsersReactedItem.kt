/*
 * A paginated list entry that carries a reacted user's uid, display name and avatar URL.
 */
package com.brinetia.brinetia.chat

import com.brinetia.common.pagination.PaginatedItem

open class UsersReactedItem(
    val uid: String = "",
    val uname: String = "",
    val avatarUrl: String = "",
): PaginatedItem()
