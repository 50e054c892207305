/*
 * Tests OrderData.fromJson's status mapping and grand-total calculation, and
 * OrderGroup.fromOrderList's grouping. The local order helper builds minimal JSON that varies only
 * in id, status, phone, outlet and price. Every order shares one timestamp and region 3, so orders
 * with the same phone land in one group.
 */
package com.example.deliveryboyapplication.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderModelTest {

    private fun order(id: Int, status: String = "pending", phone: String = "9000000001", outlet: String = "A", total: Double = 100.0) =
        OrderData.fromJson(JSONObject().put("jsbill_id", id).put("status", status).put("timestamp", "2026-12-12 10:00:00")
            .put("customer_phone", phone).put("customer_region_id", 3).put("outlet_name", outlet).put("price", total))

    @Test
    fun statusesMapToTheThreeTabsAndAnOverrideWins() {
        val expected = mapOf("ready" to OrderStatus.PICKUP, "pending" to OrderStatus.PICKUP, "COMPLETED" to OrderStatus.DELIVERED,
            "delivered" to OrderStatus.DELIVERED, "on_the_way" to OrderStatus.ENROUTE, "in_transit" to OrderStatus.ENROUTE,
            "enroute" to OrderStatus.ENROUTE, "cancelled" to OrderStatus.PICKUP)
        // The raw status string is passed as the assertion message, so a failure names the input
        // that mapped wrongly.
        expected.forEach { (status, tab) -> assertEquals(status, tab, order(1, status).orderStatus) }
        // JSON with no status maps to PICKUP. The next line shows that a status passed as the
        // second argument to fromJson wins over the mapped one.
        assertEquals(OrderStatus.PICKUP, OrderData.fromJson(JSONObject()).orderStatus)
        assertEquals(OrderStatus.DELIVERED, OrderData.fromJson(JSONObject().put("status", "ready"), OrderStatus.DELIVERED).orderStatus)
    }

    @Test
    fun theGrandTotalIsDerivedAndABadDiscountCountsAsZero() {
        val json = JSONObject().put("price", 200.0).put("packing_charge", 10.0).put("delivery_charge", 30.0)
        // 200 + 10 + 30 − 20 = 220. Parsing json.toString() gives a separate object, so the later
        // put on json leaves this one unchanged.
        assertEquals(220.0, OrderData.fromJson(JSONObject(json.toString()).put("discount_val", "20")).grandTotal, 0.001)
        // "abc" is not a number, so the discount counts as zero: 200 + 10 + 30 = 240.
        assertEquals(240.0, OrderData.fromJson(json.put("discount_val", "abc")).grandTotal, 0.001)
    }

    @Test
    fun ordersGroupByTimestampCustomerAndRegionAndCombineTheirValues() {
        // The delivered key has the form timestamp|phone|region, which matches order 2's group.
        val groups = OrderGroup.fromOrderList(
            listOf(order(1, outlet = "A", total = 120.0), order(2, phone = "9000000002"), order(3, outlet = "B", total = 80.5), order(4, outlet = "A")),
            deliveredGroupKeys = setOf("2026-12-12 10:00:00|9000000002|3"))
        // Orders 1, 3 and 4 share phone and region, so they form one group in input order. Order
        // 2's phone forms the second. The first group totals 120 + 100 + 80.5 = 300.5 and lists
        // outlets A and B once each, although A occurs twice.
        assertEquals(listOf(listOf(1, 3, 4), listOf(2)), groups.map { it.orderIds })
        assertEquals(300.5, groups[0].combinedGrandTotal, 0.001)
        assertEquals("A, B", groups[0].outletDisplayText)
        assertFalse(groups[0].isDelivered)
        assertTrue(groups[1].isDelivered)
    }
}
