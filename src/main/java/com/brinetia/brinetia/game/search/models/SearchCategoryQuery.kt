/*
 * Extends a plain query with a category tag. The emoji is resolved once at construction by
 * matching that tag against CategoryManager's categories. Equality, hashing, bundle contents and
 * search type all take the tag into account, and isValid needs both a tag and a resolved emoji.
 */
package com.brinetia.brinetia.game.search.models

import android.os.Bundle
import com.brinetia.brinetia.game.search.managers.CategoryManager

open class SearchCategoryQuery(
    query: String,
    val tag: String,
    suggested: Boolean
) : SearchGameQuery(query, suggested) {

    /**
     * Computed once when the object is built, so later changes to CategoryManager's categories are
     * not reflected. tag is a constructor property, so it is already set when this runs.
     */
    val emoji = getCategoryEmoji()

    private fun getCategoryEmoji(): String {
        val category = CategoryManager.getCategories().firstOrNull { it.tag == tag }
            ?: return ""
        return category.emoji
    }

    override fun equals(other: Any?): Boolean {
        // super.equals also compares hash codes, and the hash code here includes the tag, so
        // queries with different tags usually fail there already.
        return super.equals(other) && other is SearchCategoryQuery && other.tag == tag
    }

    override fun getBundle() = super.getBundle().also { it.putString("TAG", tag) }

    override fun getSearchType(): String {
        return if (suggested) SUGGESTED_CATEGORY_SEARCH else CATEGORY_SEARCH
    }

    override fun hashCode(): Int {
        return super.hashCode() + tag.hashCode()
    }

    fun isValid(): Boolean {
        return !tag.isBlank() && !emoji.isBlank()
    }

    override fun toString(): String = super.toString() + ",t:$tag"
}
