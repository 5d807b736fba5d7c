/*
 * Keeps one shared list of search categories, refilled from the "searchCategories" array of a
 * server JSON object and read back with a title row in front. addCategories replaces the list
 * rather than appending to it, and getCategories builds a new list on each call.
 */
package com.brinetia.brinetia.game.search.managers

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.search.models.Category
import com.brinetia.brinetia.game.search.models.CategoryTitle
import org.json.JSONObject

object CategoryManager {

    private val categories = mutableListOf<Category>()

    fun addCategories(data: JSONObject) {
        clearCategories()
        val categoriesJSON = JSONParser.parseJSONArray(data, "searchCategories")
        for (i in 0 until categoriesJSON.length()) {
            val categoryJSON = JSONParser.parseJSONObject(categoriesJSON, i) ?: continue
            val category = Category(categoryJSON)
            // Categories with a blank or whitespace-only title are left out.
            if (!category.title.isBlank()) {
                categories.add(Category(categoryJSON))
            }
        }
    }

    fun clearCategories() {
        categories.clear()
    }

    fun getCategories(): List<Category> {
        val allCategories = mutableListOf<Category>()
        if (categories.isNotEmpty()) {
            // The title row is added only when at least one category is held, so an empty manager
            // yields an empty list.
            allCategories.add(CategoryTitle())
            allCategories.addAll(categories.toList())
        }
        return allCategories
    }

    val isEmpty: Boolean
        get() = categories.isEmpty()
}
