/*
 * A suggested query with empty text; its search type is SUGGESTED_QUERY_SEARCH.
 */
package com.brinetia.brinetia.game.search.models

class GameSuggestionsTitle : SearchGameQuery("", true)
