package com.example.deliveryboyapplication.model

/**
 * Represents a group of orders sharing the same group key
 */
data class OrderGroup(
    val groupKey: String,
    val orders: List<OrderData>,
    val isDelivered: Boolean
) {
    // Getters that delegate to the first order in the group
    val customerName: String get() = orders.first().customerName
    /**
     * Every getter here calls first() and would throw on an empty list. fromOrderList never builds
     * an empty group, since groupBy only makes keys that have orders.
     */
    val customerPhone: String get() = orders.first().customerPhone
    val customerPhoneCode: String get() = orders.first().customerPhoneCode
    val customerAddress: String get() = orders.first().customerAddress
    val customerRegionName: String get() = orders.first().customerRegionName
    val orderTimestamp: String get() = orders.first().orderTimestamp
    val orderStatus: OrderStatus get() = orders.first().orderStatus
    val payTimestamp: String get() = orders.first().payTimestamp
    
    // Combined properties from all orders
    val allBillItems: List<BillItem> get() = orders.flatMap { it.billItems }
    /**
     * Totals add up across every order in the group, e.g. 120.0 + 80.5 gives 200.5.
     */
    val combinedGrandTotal: Double get() = orders.sumOf { it.grandTotal }
    val combinedItemCount: Int get() = orders.sumOf { it.itemCount }
    val orderIds: List<Int> get() = orders.map { it.orderId }
    val orderCount: Int get() = orders.size
    /**
     * distinct keeps the first-seen order, so the display text lists outlets in order sequence.
     */
    val outletNames: List<String> get() = orders.map { it.outletName }.distinct()
    val outletDisplayText: String 
        get() = outletNames.joinToString(", ")
    
    val paymentModes: List<String> get() = orders.map { it.paymentMode }.distinct()
    val paymentModeDisplay: String 
        get() = paymentModes.joinToString(", ")
    
    // Pending when any order has no pay timestamp yet
    val hasPaymentPending: Boolean get() = orders.any { it.payTimestamp.isEmpty() }
    /**
     * Orders with null or empty notes add nothing.
     */
    val allNotes: List<String> get() = orders.mapNotNull { it.notes }.filter { it.isNotEmpty() }
    
    /**
     * Get the elapsed minutes since order (from the first order)
     */
    fun getElapsedMinutes(): Long = orders.first().elapsedMinutes
    
    /**
     * Get formatted time (from the first order)
     */
    fun getFormattedTime(): String = orders.first().formattedTime
    
    /**
     * Get formatted timestamp (from the first order)
     */
    fun getFormattedTimestamp(): String {
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("MMM dd, HH:mm", java.util.Locale.getDefault())
            // A timestamp that fails to parse throws and falls to the catch below.
            val date = sdf.parse(orderTimestamp) ?: java.util.Date()
            outputFormat.format(date)
        } catch (e: Exception) {
            // On a parse failure the raw timestamp string is shown as is.
            orderTimestamp
        }
    }
    
    companion object {
        /**
         * Group orders by their group key
         */
        fun fromOrderList(orders: List<OrderData>, deliveredGroupKeys: Set<String> = emptySet()): List<OrderGroup> {
            // groupBy keeps keys in first-appearance order and keeps each group's orders in input
            // order.
            return orders.groupBy { it.groupKey }
                .map { (key, groupOrders) ->
                    OrderGroup(
                        groupKey = key,
                        orders = groupOrders,
                        isDelivered = key in deliveredGroupKeys
                    )
                }
        }
    }
}
