package com.example.deliveryboyapplication.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.deliveryboyapplication.model.OrderData
import com.example.deliveryboyapplication.model.OrderGroup
import com.example.deliveryboyapplication.model.OrderStatus
import com.example.deliveryboyapplication.util.Logger
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Repository wrapping [OrderDatabaseHelper] for all order CRUD operations.
 *
 * Grouping for display is done via the group_key column.
 */
class OrderRepository private constructor(context: Context) {

    /**
     * The application context is kept, not the caller's, because this instance lives in a
     * process-wide singleton and must not hold an Activity.
     */
    private val dbHelper = OrderDatabaseHelper(context.applicationContext)

    /**
     * Upserts a list of orders into the database, keeping each order's local delivered flag.
     */
    fun upsertOrders(orders: List<OrderData>, status: OrderStatus) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            for (order in orders) {
                // Both lookups read inside the open transaction, so they see rows written earlier
                // in this same batch when an id repeats in the list.
                val isDelivered = getExistingDelivered(db, order.orderId)
                val existingStatus = getExistingStatus(db, order.orderId)
                
                // Server status must respect locally picked up items.
                // If we have it as 'enroute' locally, keep it 'enroute' even if server says 'pickup'.
                val finalStatus = if (existingStatus == OrderStatus.ENROUTE.name.lowercase() && 
                                      status == OrderStatus.PICKUP) {
                    Logger.i("OrderRepository: Preserving local enroute status for orderId=${order.orderId} (server says pickup)")
                    existingStatus
                } else {
                    status.name.lowercase()
                }

                val values = ContentValues().apply {
                    put("jsbill_id", order.orderId)
                    put("group_key", order.groupKey)
                    put("order_status", finalStatus)
                    put("raw_json", order.rawJson)
                    put("delivered", if (isDelivered) 1 else 0)
                    put("updated_at", nowTimestamp())
                }

                // A stored order is updated in place, so its created_at is kept; only a new one is
                // inserted. The delivered flag is read back first, so a refresh never resets it.
                val updated = db.update("orders", values, "jsbill_id = ?", arrayOf(order.orderId.toString()))
                if (updated == 0) db.insertWithOnConflict(
                    "orders",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Removes undelivered orders of the given status that are NOT in the currentIds list.
     */
    fun removeStaleOrders(currentIds: Set<Int>, status: OrderStatus) {
        // An empty set cannot form a valid NOT IN list, and it also means the server returned
        // nothing, so every undelivered row of this status goes. Delivered rows are never removed
        // here.
        if (currentIds.isEmpty()) {
             // No current ids: clear all undelivered orders for that status.
             dbHelper.writableDatabase.delete(
                "orders",
                "order_status = ? AND delivered = 0",
                arrayOf(status.name.lowercase())
            )
            return
        }

        // One "?" per id keeps the values bound; for ids {3, 7} this gives "?,?" and args
        // ["pickup", "3", "7"], status first to match the order of placeholders.
        val placeholders = currentIds.joinToString(",") { "?" }
        dbHelper.writableDatabase.delete(
            "orders",
            "order_status = ? AND delivered = 0 AND jsbill_id NOT IN ($placeholders)",
            arrayOf(status.name.lowercase()) + currentIds.map { it.toString() }.toTypedArray()
        )
    }

    /**
     * Groups orders of the given status by their group key.
     */
    fun getGroupedOrdersByStatus(status: OrderStatus): List<OrderGroup> {
        val orders  = getOrdersByStatus(status)
        // Delivered keys are read from all rows, whatever their status, so a group can show as
        // delivered even when only some of its rows carry the flag.
        val deliveredKeys = getDeliveredGroupKeys()
        return OrderGroup.fromOrderList(orders, deliveredKeys)
    }

    fun getOrdersByStatus(status: OrderStatus): List<OrderData> {
        val db = dbHelper.readableDatabase
        
        // ENROUTE shows only enroute orders that are not delivered.
        // Other statuses show all orders with that status.
        val (selection, args) = when (status) {
            // Delivered rows keep status enroute with delivered = 1, so this filter is what moves
            // them out of the enroute list.
            OrderStatus.ENROUTE -> {
                 Pair(
                    "order_status = ? AND delivered = 0",
                    arrayOf(status.name.lowercase())
                )
            }
            OrderStatus.DELIVERED -> {
                Pair(
                    "order_status = ?",
                    arrayOf(status.name.lowercase())
                )
            }
            else -> {
                 // Picked up orders are stored as 'enroute', so 'pickup' rows are not picked up yet.
                Pair(
                    "order_status = ?",
                    arrayOf(status.name.lowercase())
                )
            }
        }

        val cursor = db.query(
            "orders",
            arrayOf("raw_json"),
            selection,
            args,
            null, null, null
        )

        val orders = mutableListOf<OrderData>()
        cursor.use {
            while (it.moveToNext()) {
                try {
                    val json = it.getString(0)
                    // The row's stored status is not used; each order is parsed with the requested
                    // status. A row whose JSON fails to parse is logged and skipped, so the list
                    // can be shorter than the row count.
                    orders.add(OrderData.fromJson(JSONObject(json), status))
                } catch (e: Exception) {
                    Logger.e("OrderRepository: Error parsing order from DB", e)
                }
            }
        }
        return orders
    }

    // ─────────────────────────────────────────────
    // State mutations — group_key based
    // ─────────────────────────────────────────────

    /**
     * Marks all orders in a group as picked up (status → enroute).
     */
    fun markGroupPickedUp(groupKey: String) {
        val values = ContentValues().apply {
            put("order_status", OrderStatus.ENROUTE.name.lowercase())
            put("updated_at", nowTimestamp())
        }
        // Updates every row sharing the key, whatever its current status or delivered flag.
        val updated = dbHelper.writableDatabase.update(
            "orders", values,
            "group_key = ?",
            arrayOf(groupKey)
        )
        Logger.i("OrderRepository: markGroupPickedUp groupKey=$groupKey → $updated row(s) updated to enroute")
    }

    fun markGroupDelivered(groupKey: String) {
        val values = ContentValues().apply {
            put("delivered", 1)
            put("updated_at", nowTimestamp())
        }
        // Only the flag changes; order_status stays as it was, which is why the ENROUTE query must
        // filter on delivered.
        dbHelper.writableDatabase.update(
            "orders", values,
            "group_key = ?",
            arrayOf(groupKey)
        )
    }

    fun clearAll() {
        dbHelper.writableDatabase.delete("orders", null, null)
    }

    // ─────────────────────────────────────────────
    // Internal helpers
    // ─────────────────────────────────────────────

    private fun getExistingStatus(db: SQLiteDatabase, jsbillId: Int): String? {
        val cursor = db.query(
            "orders",
            arrayOf("order_status"),
            "jsbill_id = ?",
            arrayOf(jsbillId.toString()),
            null, null, null
        )
        return cursor.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    private fun getExistingDelivered(db: SQLiteDatabase, jsbillId: Int): Boolean {
        val cursor = db.query(
            "orders",
            arrayOf("delivered"),
            "jsbill_id = ?",
            arrayOf(jsbillId.toString()),
            null, null, null
        )
        return cursor.use {
            it.moveToFirst() && it.getInt(0) == 1
        }
    }

    private fun getDeliveredGroupKeys(): Set<String> {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "orders",
            arrayOf("group_key"),
            "delivered = 1",
            null, null, null, null
        )
        val keys = mutableSetOf<String>()
        cursor.use {
            while (it.moveToNext()) keys.add(it.getString(0))
        }
        return keys
    }

    private fun nowTimestamp(): String {
        // A new formatter per call because SimpleDateFormat is not thread-safe. Local time zone
        // and default-locale digits are used, so stored values follow device settings.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }

    companion object {
        @Volatile private var INSTANCE: OrderRepository? = null

        fun getInstance(context: Context): OrderRepository {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside stops two threads both constructing.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OrderRepository(context).also { INSTANCE = it }
            }
        }
    }
}
