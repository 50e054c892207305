package com.example.deliveryboyapplication.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.deliveryboyapplication.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Repository for the local pickup event database.
 *
 * Events are inserted with sync=0, marked sync=1 once synced,
 * and synced rows can then be deleted.
 */
class PickupRepository private constructor(context: Context) {

    private val dbHelper = PickupDbHelper(context.applicationContext)

    /**
     * Stores pickup events in the local DB with sync=0.
     *
     * @param jsbillIds  One or more order IDs being marked picked up.
     * @param timestamp  Pickup timestamp string.
     */
    fun insertPickupEvents(jsbillIds: List<Int>, timestamp: String) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            for (id in jsbillIds) {
                val cv = ContentValues().apply {
                    put(PickupDbHelper.COL_JSBILL_ID, id)
                    put(PickupDbHelper.COL_TIMESTAMP, timestamp)
                    put(PickupDbHelper.COL_SYNC, 0)
                }
                // Replacing resets sync to 0 and overwrites the timestamp, so re-picking an
                // already synced id makes it pending again.
                db.insertWithOnConflict(
                    PickupDbHelper.TABLE, null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            db.setTransactionSuccessful()
            // Logged only after the transaction is marked successful; it still commits only when
            // endTransaction runs.
            Logger.i("$TAG: Inserted ${jsbillIds.size} pickup events for ids=$jsbillIds")
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns one unsynced event, or null if none.
     */
    fun getFirstUnsyncedEvent(): Pair<Int, String>? {
        val db = dbHelper.readableDatabase
        // Limit "1" with no ORDER BY, so which pending row comes back is not defined.
        val cursor = db.query(
            PickupDbHelper.TABLE,
            arrayOf(PickupDbHelper.COL_JSBILL_ID, PickupDbHelper.COL_TIMESTAMP),
            "${PickupDbHelper.COL_SYNC} = 0",
            null, null, null,
            null,
            "1"
        )
        return cursor.use {
            if (it.moveToFirst()) Pair(it.getInt(0), it.getString(1)) else null
        }
    }

    /**
     * All events with sync = 0 (pending sync).
     */
    fun getUnsyncedEvents(): List<Pair<Int, String>> {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            PickupDbHelper.TABLE,
            arrayOf(PickupDbHelper.COL_JSBILL_ID, PickupDbHelper.COL_TIMESTAMP),
            "${PickupDbHelper.COL_SYNC} = 0",
            null, null, null, null
        )
        val results = mutableListOf<Pair<Int, String>>()
        cursor.use {
            while (it.moveToNext()) results.add(Pair(it.getInt(0), it.getString(1)))
        }
        return results
    }

    /**
     * Marks the given jsbill_ids as sync=1.
     */
    fun markEventsSynced(jsbillIds: List<Int>) {
        val db = dbHelper.writableDatabase
        // One ContentValues is shared by all updates since it only sets sync = 1; ids with no row
        // update nothing and are not reported.
        val cv = ContentValues().apply { put(PickupDbHelper.COL_SYNC, 1) }
        db.beginTransaction()
        try {
            for (id in jsbillIds) {
                db.update(
                    PickupDbHelper.TABLE, cv,
                    "${PickupDbHelper.COL_JSBILL_ID} = ?",
                    arrayOf(id.toString())
                )
            }
            db.setTransactionSuccessful()
            Logger.i("$TAG: Marked ${jsbillIds.size} pickup events as synced")
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns ALL jsbill_ids recorded as picked up in the local pickup DB
     * (both sync=0 and sync=1).
     */
    fun getLocallyPickedUpIds(): Set<Int> {
        val db = dbHelper.readableDatabase
        // Synced rows count too, so this set shrinks only after deleteSyncedEvents or clearAll.
        val cursor = db.query(
            PickupDbHelper.TABLE,
            arrayOf(PickupDbHelper.COL_JSBILL_ID),
            null, null, null, null, null
        )
        val ids = mutableSetOf<Int>()
        cursor.use { while (it.moveToNext()) ids.add(it.getInt(0)) }
        return ids
    }

    /**
     * Deletes rows with sync = 1 and returns the number deleted.
     */
    fun deleteSyncedEvents(): Int {
        // Pending rows survive cleanup, so unsent pickups are not lost.
        val deleted = dbHelper.writableDatabase.delete(
            PickupDbHelper.TABLE,
            "${PickupDbHelper.COL_SYNC} = 1",
            null
        )
        if (deleted > 0) Logger.i("$TAG: Cleanup deleted $deleted synced pickup events")
        return deleted
    }

    /** Deletes all pickup events. */
    fun clearAll() {
        dbHelper.writableDatabase.delete(PickupDbHelper.TABLE, null, null)
    }

    // ── Singleton ─────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "PickupRepository"

        /**
         * Shared flag marking whether a sync is in progress.
         */
        val syncInProgress = AtomicBoolean(false)

        @Volatile private var INSTANCE: PickupRepository? = null

        fun getInstance(context: Context): PickupRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PickupRepository(context).also { INSTANCE = it }
            }
        }
    }
}
