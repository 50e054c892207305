/*
 * Builds a region from a JSON object, turning each element of its outlets array into an Outlet
 * through Outlet.fromJson.
 */
package com.example.deliveryboyapplication.model

import org.json.JSONObject

data class Region(
    val regionId: Int,
    val regionName: String,
    val outlets: List<Outlet>
) {
    companion object {
        fun fromJson(json: JSONObject): Region {
            val outletsArray = json.optJSONArray("outlets")
            val outlets = mutableListOf<Outlet>()
            
            // A missing or non-array outlets value leaves the list empty.
            if (outletsArray != null) {
                for (i in 0 until outletsArray.length()) {
                    // This throws if an element is not a JSON object, failing the whole region.
                    val outletJson = outletsArray.getJSONObject(i)
                    outlets.add(Outlet.fromJson(outletJson))
                }
            }
            
            // A missing id becomes 0.
            return Region(
                regionId = json.optInt("outlet_region_id", 0),
                regionName = json.optString("outlet_region", "Unknown Region"),
                outlets = outlets
            )
        }
    }
}
