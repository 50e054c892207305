/*
 * Queues delivery events for upload, one per bill, and uses the sync column as their state.
 * insertDeliveryEvents writes rows as unsynced, and getUnsyncedEvents or getFirstUnsyncedEvent
 * reads them back. markEventsSynced then flags them, and deleteSyncedEvents removes them. That
 * order matters, because deleteSyncedEvents removes only rows that are already flagged. A single
 * instance comes from getInstance, and each method fetches the database from the helper instead of
 * holding it.
 */
package com.example.deliveryboyapplication.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.deliveryboyapplication.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

// ---------- Repository for delivery events ----------
class DeliveryRepository private constructor(context: Context) {

    companion object {
        private const val TAG = "DeliveryRepository"

        // Set while a sync of delivery events is running
        val syncInProgress = AtomicBoolean(false)

        @Volatile
        private var INSTANCE: DeliveryRepository? = null
        fun getInstance(context: Context): DeliveryRepository =
            INSTANCE ?: synchronized(this) {
                // The second check under the lock stops two racing threads from each building a
                // repository.
                INSTANCE ?: DeliveryRepository(context).also { INSTANCE = it }
            }
    }

    private val dbHelper = DeliveryDbHelper(context.applicationContext)

    /** Insert delivered bill events */
    fun insertDeliveryEvents(
        jsbillIds: List<Int>,
        timestamp: String,
        location: String
    ) {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        // One transaction makes the batch all-or-nothing: an exception skips
        // setTransactionSuccessful, so endTransaction rolls back every insert in the loop.
        db.beginTransaction()
        try {
            for (id in jsbillIds) {
                val cv = ContentValues().apply {
                    put(DeliveryDbHelper.COL_JSBILL_ID, id)
                    put(DeliveryDbHelper.COL_TIMESTAMP, timestamp)
                    put(DeliveryDbHelper.COL_LOCATION, location)
                    put(DeliveryDbHelper.COL_SYNC, 0) // unsynced
                }
                // Replacing on the primary key means a bill recorded again, even one already
                // synced, gets the new timestamp and location and has sync set back to 0, so it is
                // uploaded again.
                db.insertWithOnConflict(DeliveryDbHelper.TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
            Logger.i("DeliveryRepository: Inserted ${jsbillIds.size} delivery events for ids=$jsbillIds")
        } finally {
            db.endTransaction()
        }
    }

    /** Get a single unsynced delivery event */
    fun getFirstUnsyncedEvent(): Triple<Int, String, String>? {
        val db = dbHelper.readableDatabase
        // With limit "1" and no ordering, SQLite decides which unsynced row comes back.
        db.query(
            DeliveryDbHelper.TABLE,
            arrayOf(DeliveryDbHelper.COL_JSBILL_ID, DeliveryDbHelper.COL_TIMESTAMP, DeliveryDbHelper.COL_LOCATION),
            "${DeliveryDbHelper.COL_SYNC} = 0",
            null,
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return Triple(cursor.getInt(0), cursor.getString(1), cursor.getString(2))
            }
        }
        return null
    }

    /** Get all unsynced delivery events as a list of Triple(jsbill_id, timestamp, location) */
    fun getUnsyncedEvents(): List<Triple<Int, String, String>> {
        val db = dbHelper.readableDatabase
        val results = mutableListOf<Triple<Int, String, String>>()
        db.query(
            DeliveryDbHelper.TABLE,
            arrayOf(DeliveryDbHelper.COL_JSBILL_ID, DeliveryDbHelper.COL_TIMESTAMP, DeliveryDbHelper.COL_LOCATION),
            "${DeliveryDbHelper.COL_SYNC} = 0",
            null, null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                results.add(
                    Triple(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2)
                    )
                )
            }
        }
        return results
    }

    /** Mark the given ids as synced. */
    fun markEventsSynced(jsbillIds: List<Int>) {
        val db = dbHelper.writableDatabase
        val cv = ContentValues().apply { put(DeliveryDbHelper.COL_SYNC, 1) }
        db.beginTransaction()
        try {
            // Ids that have no row update nothing and raise no error; an empty list commits an
            // empty transaction.
            for (id in jsbillIds) {
                db.update(
                    DeliveryDbHelper.TABLE,
                    cv,
                    "${DeliveryDbHelper.COL_JSBILL_ID} = ?",
                    arrayOf(id.toString())
                )
            }
            db.setTransactionSuccessful()
            Logger.i("DeliveryRepository: Marked ${jsbillIds.size} events as synced")
        } finally {
            db.endTransaction()
        }
    }

    /** Cleanup: remove already-synced entries */
    fun deleteSyncedEvents(): Int {
        val db = dbHelper.writableDatabase
        // delete returns the number of rows removed; the count is logged only when nonzero and is
        // handed back to the caller.
        val deleted =
            db.delete(DeliveryDbHelper.TABLE, "${DeliveryDbHelper.COL_SYNC} = 1", null)
        if (deleted > 0) {
            Logger.i("DeliveryRepository: Cleanup deleted $deleted synced events")
        }
        return deleted
    }

    fun clearAll() {
        val db = dbHelper.writableDatabase
        // A null where clause removes every row, synced or not.
        db.delete(DeliveryDbHelper.TABLE, null, null)
    }

}
