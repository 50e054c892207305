package com.example.deliveryboyapplication.model

import org.json.JSONObject

data class Outlet(
    val outletId: Int,
    val outletName: String,
    val location: String?,
    val address: String?
) {
    companion object {
        fun fromJson(json: JSONObject): Outlet {
            // A non-numeric outlet_id falls back to 0. Location and address are null when the key
            // is absent or JSON null.
            return Outlet(
                outletId = json.optString("outlet_id", "0").toIntOrNull() ?: 0,
                outletName = json.optString("name", "Unknown Outlet"),
                location = if (json.isNull("location")) null else json.getString("location"),
                address = if (json.isNull("address")) null else json.getString("address")
            )
        }
    }
}
