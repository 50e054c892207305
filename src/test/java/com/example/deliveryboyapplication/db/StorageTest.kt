/*
 * Exercises the storage classes directly, without a server. It covers OrderRepository's per-status
 * upserts, its picked-up and delivered group flags and stale-row removal, LocationDbManager's
 * tagged batch files, and the cleanup of synced pickup and delivery events. Before each test,
 * resetRepositories clears the singletons so getInstance opens fresh repositories on this test's
 * files. The ids helper lists the order ids stored under one status.
 */
package com.example.deliveryboyapplication.db

import com.example.deliveryboyapplication.app
import com.example.deliveryboyapplication.model.OrderData
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.order
import com.example.deliveryboyapplication.resetRepositories
import com.example.deliveryboyapplication.service.runCleanupCoroutine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private lateinit var orders: OrderRepository

    @Before
    fun open() {
        resetRepositories()
        orders = OrderRepository.getInstance(app)
    }

    private fun ids(status: OrderStatus) = orders.getOrdersByStatus(status).map { it.orderId }

    @Test
    fun aLocalPickupSurvivesTheServersPickupAndStaleRowsGoPerStatus() {
        // Orders 1 to 3 get distinct phones, so each forms its own group, and order 9 is stored
        // under DELIVERED.
        orders.upsertOrders(listOf(1, 2, 3).map { OrderData.fromJson(order(it, phone = "900000000$it")) }, OrderStatus.PICKUP)
        orders.upsertOrders(listOf(OrderData.fromJson(order(9, phone = "9000000009"))), OrderStatus.DELIVERED)
        // The group key comes from order 1's JSON. Marking that group picked up moves it to
        // ENROUTE, and the next upsert of the server's PICKUP list must not pull it back.
        orders.markGroupPickedUp(OrderData.fromJson(order(1, phone = "9000000001")).groupKey)
        orders.upsertOrders(listOf(1, 2).map { OrderData.fromJson(order(it, phone = "900000000$it")) }, OrderStatus.PICKUP)
        assertEquals(listOf(1), ids(OrderStatus.ENROUTE))

        // With a keep set of {2} for PICKUP, order 3 goes because it is absent. Order 1 in ENROUTE
        // and order 9 in DELIVERED stay, since removal only touches the given status.
        orders.removeStaleOrders(setOf(2), OrderStatus.PICKUP)
        assertEquals(listOf(2), ids(OrderStatus.PICKUP))
        assertEquals(listOf(1), ids(OrderStatus.ENROUTE))
        assertEquals(listOf(9), ids(OrderStatus.DELIVERED))
    }

    @Test
    fun aDeliveredGroupLeavesEnrouteAndKeepsItsFlagThroughARefresh() {
        val order = OrderData.fromJson(order(4))
        orders.upsertOrders(listOf(order), OrderStatus.ENROUTE)
        orders.markGroupDelivered(order.groupKey)
        orders.upsertOrders(listOf(order), OrderStatus.ENROUTE)
        // With an empty keep set every ENROUTE row counts as stale. The later DELIVERED upsert
        // then checks that the delivered flag set earlier outlives the re-upserts.
        orders.removeStaleOrders(emptySet(), OrderStatus.ENROUTE)
        assertTrue(orders.getGroupedOrdersByStatus(OrderStatus.ENROUTE).isEmpty())
        orders.upsertOrders(listOf(order), OrderStatus.DELIVERED)
        assertTrue(orders.getGroupedOrdersByStatus(OrderStatus.DELIVERED).single().isDelivered)
    }

    @Test
    fun locationBatchesAreTaggedReadInOrderAndDeleted() {
        val locations = LocationDbManager(app)
        locations.openActiveDb()
        listOf("1.0,2.0", "1.1,2.1", "1.2,2.2").forEach { locations.insertLocation(it) }
        // Tagging 7 moves the three rows into a batch and returns true. Tagging 8 finds the new
        // active file empty and returns false, yet id 8 is still listed next to 7.
        assertTrue(locations.tagActiveDb(7))
        assertFalse(locations.tagActiveDb(8))
        assertEquals(listOf(7L, 8L), locations.getTaggedLocIds())
        assertEquals(listOf("1.0,2.0", "1.1,2.1", "1.2,2.2"), locations.readPositions(7))
        assertTrue(locations.deleteTaggedDb(7))
        // A deleted batch's file, named after its id in the manager's folder, is gone, and
        // deleting the same id again returns false.
        assertFalse(File(locations.folder, "7.db").exists())
        assertFalse(locations.deleteTaggedDb(7))
        locations.close()
    }

    @Test
    fun cleanupRemovesSyncedEventsAndKeepsUnsyncedOnes() {
        val pickups = PickupRepository.getInstance(app)
        val deliveries = DeliveryRepository.getInstance(app)
        pickups.insertPickupEvents(listOf(1, 2), "2026-12-12 10:05:00")
        deliveries.insertDeliveryEvents(listOf(3, 4), "2026-12-12 10:30:00", "12.5,77.5")
        pickups.markEventsSynced(listOf(1))
        deliveries.markEventsSynced(listOf(3))
        // After cleanup only unsynced rows remain: pickup 2 and delivery 4. A further
        // deleteSyncedEvents then finds 0 rows.
        runCleanupCoroutine(app)
        assertEquals(setOf(2), pickups.getLocallyPickedUpIds())
        assertEquals(listOf(4), deliveries.getUnsyncedEvents().map { it.first })
        assertEquals(0, deliveries.deleteSyncedEvents())
    }
}
