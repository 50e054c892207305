package com.example.deliveryboyapplication.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper for the local pickup event database.
 *
 * This is a separate database from the orders cache (OrderDatabaseHelper).
 *
 * Table: pickup_events
 *   jsbill_id    INTEGER PRIMARY KEY  — the order being picked up
 *   timestamp    TEXT NOT NULL        — when picked up
 *   sync         INTEGER DEFAULT 0    — 0 = pending, 1 = synced
 */
class PickupDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    /**
     * jsbill_id as the primary key allows one event per order; a later pickup of the same id
     * replaces the earlier row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE $TABLE (
                $COL_JSBILL_ID INTEGER PRIMARY KEY,
                $COL_TIMESTAMP TEXT NOT NULL,
                $COL_SYNC INTEGER NOT NULL DEFAULT 0
            )
        """)
    }

    /**
     * At version 1 no upgrade path exists; raising DATABASE_VERSION without code here keeps the
     * old schema unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No-op for version 1
    }

    companion object {
        const val DATABASE_NAME = "pickup_events.db"
        const val DATABASE_VERSION = 1

        const val TABLE          = "pickup_events"
        const val COL_JSBILL_ID  = "jsbill_id"
        const val COL_TIMESTAMP  = "timestamp"
        const val COL_SYNC       = "sync"
    }
}
