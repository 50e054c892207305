/*
 * Defines the SQLite schema for locally stored delivery orders: one orders table with an
 * autoincrement id, each jsbill_id allowed once, and indexes on group key, status and delivered
 * flag. SQLiteOpenHelper calls onCreate when the database file is first made and onUpgrade when
 * the stored version is below DATABASE_VERSION.
 */
package com.example.deliveryboyapplication.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class OrderDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "delivery_orders.db"
        /**
         * Raising this makes existing installs run onUpgrade, which handles only versions below 2.
         */
        private const val DATABASE_VERSION = 2

        const val TABLE_ORDERS = "orders"
        const val COL_ID = "_id"
        const val COL_JSBILL_ID = "jsbill_id"
        const val COL_GROUP_KEY = "group_key"
        const val COL_ORDER_STATUS = "order_status"
        const val COL_RAW_JSON = "raw_json"
        const val COL_DELIVERED = "delivered"
        const val COL_CREATED_AT = "created_at"
        const val COL_UPDATED_AT = "updated_at"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_ORDERS (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_JSBILL_ID INTEGER NOT NULL,
                $COL_GROUP_KEY TEXT NOT NULL,
                $COL_ORDER_STATUS TEXT NOT NULL,
                $COL_RAW_JSON TEXT NOT NULL,
                $COL_DELIVERED INTEGER NOT NULL DEFAULT 0,
                $COL_CREATED_AT TEXT NOT NULL DEFAULT (datetime('now','localtime')),
                $COL_UPDATED_AT TEXT NOT NULL DEFAULT (datetime('now','localtime')),
                UNIQUE($COL_JSBILL_ID)
            )
        """
        )
        db.execSQL("CREATE INDEX idx_orders_group_key ON $TABLE_ORDERS($COL_GROUP_KEY)")
        db.execSQL("CREATE INDEX idx_orders_status ON $TABLE_ORDERS($COL_ORDER_STATUS)")
        db.execSQL("CREATE INDEX idx_orders_delivered ON $TABLE_ORDERS($COL_DELIVERED)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version-1 database loses every stored order here; no rows are carried over.
        if (oldVersion < 2) {
            // Drop and recreate the table
            db.execSQL("DROP TABLE IF EXISTS $TABLE_ORDERS")
            // DROP TABLE also removes the old indexes, so the plain CREATE INDEX statements in
            // onCreate do not clash.
            onCreate(db)
        }
    }
}
