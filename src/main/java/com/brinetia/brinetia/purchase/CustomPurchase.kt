package com.brinetia.brinetia.purchase

import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject

/**
 * Represents a custom purchase type.
 */
class CustomPurchase(jsonObject: JSONObject) : Purchase(jsonObject) {

    /** The subtitle to display under the purchase image. */
    val subtitle: String = JSONParser.parseJSONString(jsonObject, "purchase_sub_title")

    /** The title of the purchase to display in the list. */
    val listTitle: String = JSONParser.parseJSONString(jsonObject, "purchase_list_title")

    /** The long description of the purchase to display under the purchase image. */
    val listDescription: String = JSONParser.parseJSONString(jsonObject, "purchase_list_description")

    /** The title of the purchase to display in the details. */
    val detailsTitle: String = JSONParser.parseJSONString(jsonObject, "purchase_details_title")

    /** The long description of the purchase to display under the title. */
    val detailsDescription: String = JSONParser.parseJSONString(jsonObject, "purchase_details_description")

    /** The text of the button for the purchase. */
    val detailsButton: String = JSONParser.parseJSONString(jsonObject, "purchase_details_button")

    /** The title to display on the confirmation dialog. */
    val dialogTitle: String = JSONParser.parseJSONString(jsonObject, "purchase_dialog_title")

    /** The body to display on the confirmation dialog. */
    val dialogBody: String = JSONParser.parseJSONString(jsonObject, "purchase_dialog_body")

    /**
     * Content to populate the share message with.
     */
    val shareMessage: String = JSONParser.parseJSONString(jsonObject, "share_message")
}
