package com.brinetia.brinetia.game.search.models

import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import java.io.Serializable
import org.json.JSONObject

/**
 * this is an object that stores the query
 * it also stores if the search was done from a suggestion or not
 */
open class SearchGameQuery(
    val query: String,
    val suggested: Boolean,
) : GameSearchItem, Serializable {

    companion object {
        const val QUERY_SEARCH = "QUERY_SEARCH"
        const val SUGGESTED_QUERY_SEARCH = "SUGGESTED_QUERY_SEARCH"
        const val SUGGESTED_CATEGORY_SEARCH = "SUGGESTED_CATEGORY_SEARCH"
        const val CATEGORY_SEARCH = "CATEGORY_SEARCH"

        /**
         * this extracts the query from a json suggestion and decides which type it should be based on having a tag
         */
        fun getSuggestionQuery(jsonSuggestion: JSONObject): SearchGameQuery {
            val text = JSONParser.parseJSONString(jsonSuggestion, "suggestion")
            val tag = JSONParser.parseJSONString(jsonSuggestion, "tag")
            // A non-blank tag makes this a category suggestion. Otherwise it is a plain suggested
            // query.
            return if (tag.isNotBlank()) SearchCategoryQuery(text, tag, true)
            else SearchGameQuery(text, true)
        }
    }

    override fun equals(other: Any?): Boolean {
        // Hash codes are compared too. Subclasses that fold extra fields into hashCode, such as
        // the tag, then differ from a plain query with the same text.
        if (other !is SearchGameQuery || other.suggested != suggested
            || other.query != query || hashCode() != other.hashCode()
        ) return false
        return true
    }

    open fun getBundle() = Bundle().apply {
        putString("SEARCH_QUERY", query)
        putString("SEARCH_TYPE", getSearchType())
    }

    /**
     * Subclasses override this. getBundle and toString call it, so they report the subclass type.
     */
    open fun getSearchType(): String {
        return if (suggested) SUGGESTED_QUERY_SEARCH else QUERY_SEARCH
    }

    override fun hashCode(): Int {
        // Sums the two hashes. For example, "a" suggested gives 97 + 1231 = 1328.
        return query.hashCode() + suggested.hashCode()
    }

    /**
     * For example, "q:cats,s:true,st:SUGGESTED_QUERY_SEARCH".
     */
    override fun toString(): String = "q:$query,s:$suggested,st:${getSearchType()}"
}
