/*
 * Holds one bill line parsed from a JSON object and computes its total. Any missing field falls
 * back to zero or an empty string.
 */
package com.example.deliveryboyapplication.model

import org.json.JSONObject

data class BillItem(
    val menuItemId: Int,
    val billItemName: String,
    val menuItemName: String,
    val menuItemType: String,
    val quantity: Double,
    val price: Double,
    val packingCharge: Double,
    val discount: String,
    val billItemNote: String
) {
    /**
     * Price times quantity plus packing charge; discount is not applied. For example, price 50,
     * quantity 2 and packing 5 give 105.
     */
    val totalPrice: Double get() = (price * quantity) + packingCharge

    companion object {
        /**
         * Each opt call returns the given fallback when the key is absent or cannot be converted.
         * Discount stays a string with a default of "0".
         */
        fun fromJson(json: JSONObject): BillItem {
            return BillItem(
                menuItemId = json.optInt("menu_item_id", 0),
                billItemName = json.optString("bill_item_name", ""),
                menuItemName = json.optString("menu_item_name", ""),
                menuItemType = json.optString("menu_item_type", ""),
                quantity = json.optDouble("quantity", 0.0),
                price = json.optDouble("price", 0.0),
                packingCharge = json.optDouble("packing_charge", 0.0),
                discount = json.optString("discount_val", "0"),
                billItemNote = json.optString("bill_item_note", "")
            )
        }
    }
}
