/*
 * A Category built from an empty JSON object, so it contains no parsed data.
 */
package com.brinetia.brinetia.game.search.models

import org.json.JSONObject

class CategoryTitle : Category(JSONObject())
