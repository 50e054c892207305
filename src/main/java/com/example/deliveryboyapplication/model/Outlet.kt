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
            // A non-numeric outlet_id falls back to 0. The null defaults leave location and
            // address null when the key is absent.
            return Outlet(
                outletId = json.optString("outlet_id", "0").toIntOrNull() ?: 0,
                outletName = json.optString("name", "Unknown Outlet"),
                location = json.optString("location", null),
                address = json.optString("address", null)
            )
        }
    }
}
