/*
 * Holds one delivery order read from a JSON object and derives display values from it. The
 * companion's fromJson reads each field with a fallback default, maps the status text onto
 * OrderStatus and builds the bill item list through BillItem.fromJson. Computed properties turn
 * the "yyyy-MM-dd HH:mm:ss" timestamp into elapsed minutes and a 12-hour clock string, and sum
 * item quantities. None of these properties cache, so each read parses again.
 */
package com.example.deliveryboyapplication.model

import org.json.JSONObject

/**
 * Immutable record whose totals are stored as parsed, so grandTotal is fixed when fromJson runs
 * and is not recalculated from the other fields.
 */
data class OrderData(
    val orderId: Int,
    val orderTimestamp: String,
    val customerName: String,
    val customerPhone: String,
    val customerPhoneCode: String,
    val customerAddress: String,
    val customerRegionId: Int,
    val customerRegionName: String,
    val outletId: Int,
    val outletName: String,
    val outletLocation: String,
    val outletAddress: String?,
    val billItems: List<BillItem>,
    val totalAmount: Double,
    val discount: Double,
    val discountVal: Double,
    val packingCharge: Double,
    val deliveryCharge: Double,
    val grandTotal: Double,
    val paymentMode: String,
    val orderStatus: OrderStatus,
    val deliveryBoyId: Int?,
    val deliveryBoyName: String?,
    val deliveryBoyContact: String?,
    val notes: String?,
    val quantity: Int,
    val payTimestamp: String,
    val otp: String,
    val rawJson: String
) {
    // Get unique order identifier
    val uniqueId: String get() = "$orderTimestamp-$customerPhone"
    
    // Group orders by timestamp, customer, and region
    val groupKey: String get() = "$orderTimestamp|$customerPhone|$customerRegionId"
    
    /**
     * Gives whole minutes since the order timestamp, truncated by integer division, so 125,000 ms
     * gives 2. Parsing uses the default locale and time zone, and a timestamp that cannot be
     * parsed yields 0 instead of throwing.
     */
    val elapsedMinutes: Long
        get() {
            return try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val orderDate = sdf.parse(orderTimestamp)
                if (orderDate != null) {
                    val currentDate = java.util.Date()
                    val diffInMillis = currentDate.time - orderDate.time
                    diffInMillis / (60 * 1000)
                } else 0
            } catch (e: Exception) {
                0
            }
        }
    
    /**
     * Shows the order time on a 12-hour clock, so 13:05:00 becomes 01:05 PM in an English locale.
     * When parsing fails, the raw timestamp string is returned unchanged.
     */
    val formattedTime: String
        get() {
            return try {
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val outputFormat = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault())
                val date = inputFormat.parse(orderTimestamp)
                date?.let { outputFormat.format(it) } ?: orderTimestamp
            } catch (e: Exception) {
                orderTimestamp
            }
        }
    
    /**
     * Counts units rather than lines, so items with quantities 2 and 3 give 5; an empty bill gives
     * 0.
     */
    val itemCount: Int
        get() = billItems.sumOf { it.quantity.toInt() }
    
    companion object {
        /**
         * A non-null statusOverride replaces whatever status the JSON carries. Otherwise the
         * status text is compared case-insensitively, and a missing or unrecognised value becomes
         * PICKUP. Absent keys fall back to the defaults shown, so missing fields do not make this
         * throw.
         */
        fun fromJson(json: JSONObject, statusOverride: OrderStatus? = null): OrderData {
            // Parse bill_items array
            val billItemsArray = json.optJSONArray("bill_items")
            val billItems = mutableListOf<BillItem>()
            // A missing bill_items array leaves the list empty.
            if (billItemsArray != null) {
                for (i in 0 until billItemsArray.length()) {
                    billItems.add(BillItem.fromJson(billItemsArray.getJSONObject(i)))
                }
            }
            
            // Parse status
            val orderStatus = statusOverride ?: when (json.optString("status", "pickup").lowercase()) {
                "ready", "pending" -> OrderStatus.PICKUP
                "completed", "delivered" -> OrderStatus.DELIVERED
                "on_the_way", "in_transit", "enroute" -> OrderStatus.ENROUTE
                else -> OrderStatus.PICKUP
            }
            
            // Calculate totals
            val subtotal = json.optDouble("price", 0.0)
            val packingCharge = json.optDouble("packing_charge", 0.0)
            val deliveryCharge = json.optDouble("delivery_charge", 0.0)
            // discount_val is read as text and then parsed, so a non-numeric value counts as 0.0;
            // discount is handled the same way below.
            val discountVal = json.optString("discount_val", "0").toDoubleOrNull() ?: 0.0
            // For example, a price of 200 with packing 10, delivery 30 and discount_val 20 gives a
            // grand total of 220.
            val grandTotal = subtotal + packingCharge + deliveryCharge - discountVal
            
            // Parse delivery executive ID
            val deliveryExecId = json.optString("delivery_executive_id", "").toIntOrNull()
            
            // An empty or non-numeric delivery_executive_id has already become null here. rawJson
            // keeps the whole source object serialized back to a string.
            return OrderData(
                orderId = json.optInt("jsbill_id", 0),
                orderTimestamp = json.optString("timestamp", ""),
                customerName = json.optString("customer_name", "Unknown"),
                customerPhone = json.optString("customer_phone", ""),
                customerPhoneCode = json.optString("customer_phone_code", "+91"),
                customerAddress = json.optString("customer_address", ""),
                customerRegionId = json.optInt("customer_region_id", 0),
                customerRegionName = json.optString("customer_region", "Unknown Region"),
                outletId = json.optInt("outlet_id", 0),
                outletName = json.optString("outlet_name", "Unknown Outlet"),
                outletLocation = json.optString("outlet_location", ""),
                outletAddress = json.optString("outlet_address", null),
                billItems = billItems,
                totalAmount = subtotal,
                discount = json.optString("discount", "0").toDoubleOrNull() ?: 0.0,
                discountVal = discountVal,
                packingCharge = packingCharge,
                deliveryCharge = deliveryCharge,
                grandTotal = grandTotal,
                paymentMode = json.optString("pay_mode", "COD"),
                orderStatus = orderStatus,
                deliveryBoyId = deliveryExecId,
                deliveryBoyName = json.optString("delivery_executive_name", null),
                deliveryBoyContact = json.optString("delivery_executive_contact", null),
                notes = json.optString("bill_note", null),
                quantity = json.optInt("quantity", 0),
                payTimestamp = json.optString("pay_timestamp", ""),
                otp = json.optString("otp", ""),
                rawJson = json.toString()
            )
        }
    }
}
