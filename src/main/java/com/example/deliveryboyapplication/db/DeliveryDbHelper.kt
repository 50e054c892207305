/*
 * Defines the SQLite schema for delivery events: one row per bill, holding when and where it was
 * delivered plus a sync flag. DeliveryRepository does all reads and writes.
 */
package com.example.deliveryboyapplication.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// ---------- Database helper for delivery events ----------
class DeliveryDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "delivery_events.db"
        const val DATABASE_VERSION = 1
        const val TABLE = "delivery_events"
        const val COL_JSBILL_ID = "jsbill_id"
        const val COL_TIMESTAMP = "timestamp"
        const val COL_LOCATION = "location"
        const val COL_SYNC = "sync"
    }

    /**
     * sync holds 0 for not yet sent and 1 for sent; since jsbill_id is the primary key, recording
     * a bill again replaces its row instead of adding one.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val create = """
            CREATE TABLE $TABLE (
                $COL_JSBILL_ID INTEGER PRIMARY KEY,
                $COL_TIMESTAMP TEXT NOT NULL,
                $COL_LOCATION TEXT NOT NULL,
                $COL_SYNC INTEGER NOT NULL DEFAULT 0
            )
        """
        db.execSQL(create)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Add migrations here if DATABASE_VERSION changes
    }
}
