package com.example.deliveryboyapplication.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.deliveryboyapplication.util.Logger
import java.io.File

/**
 * Manages GPS location storage in rolling SQLite files.
 *
 *  Files in location_dbs/:
 *    - active.db       : Currently recording
 *    - <locId>.db      : Tagged data waiting for server ACK
 *
 *  active.db is renamed to <locId>.db when tagged, a fresh active.db is opened,
 *  and the tagged file is deleted once the server has acknowledged it.
 *
 *  Access to the active DB is guarded by a lock.
 */
class LocationDbManager(context: Context) {

    companion object {
        private const val TAG = "LocationDbManager"
        private const val ACTIVE_DB = "active.db"
        private const val TABLE = "locations"
        private const val COL_POS = "pos"


        /**
         * One row per second for a full day: 24 * 60 * 60 = 86 400; further inserts are dropped
         * until the file is tagged.
         */
        private const val MAX_ACTIVE_ROWS = 24 * 60 * 60   // 86 400
        private const val CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, pos TEXT NOT NULL)"
    }

    val folder: File = File(context.filesDir, "location_dbs").also { it.mkdirs() }

    private val dbLock = Any()

    private var activeDb: SQLiteDatabase? = null

    /** Cached row count so we never call COUNT(*) on every insert. */
    private var activeRowCount: Int = 0

    private fun activeFile(): File = File(folder, ACTIVE_DB)
    private fun taggedFile(locId: Long): File = File(folder, "$locId.db")



    //  OPEN / CLOSE
    fun openActiveDb() {
        synchronized(dbLock) {
            // Reopening an open handle would leak it and recount rows, so an already open DB is
            // left as is.
            if (activeDb?.isOpen == true) return
            try {
                val db = SQLiteDatabase.openOrCreateDatabase(activeFile(), null)
                db.execSQL(CREATE_TABLE)
                // Sync cache with actual DB state
                activeRowCount = db.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { c ->
                    if (c.moveToFirst()) c.getInt(0) else 0
                }
                activeDb = db
                Logger.i("$TAG: active.db opened – $activeRowCount / $MAX_ACTIVE_ROWS rows")
            } catch (e: Exception) {
                // On failure activeDb stays null, so later inserts log a warning and write
                // nothing.
                Logger.e("$TAG: Failed to open active.db: ${e.message}")
            }
        }
    }

    fun close() {
        synchronized(dbLock) {
            activeDb?.close()
            activeDb = null
        }
        Logger.i("$TAG: active.db closed")
    }

    //
    //  INSERT


    /**
     * Insert one raw position string.
     * Only writes if the active DB has fewer than [MAX_ACTIVE_ROWS] entries.
     */
    fun insertLocation(pos: String) {
        synchronized(dbLock) {
            // Checked before the open check, so a full file drops the point silently without a log
            // line.
            if (activeRowCount >= MAX_ACTIVE_ROWS) return

            val db = activeDb ?: run {
                Logger.w("$TAG: insertLocation called but active DB is not open")
                return
            }
            try {
                val cv = ContentValues().apply {
                    put(COL_POS, pos)
                }
                // A failed insert returns -1 and is not counted, so the cache keeps to the real row
                // count.
                if (db.insert(TABLE, null, cv) != -1L) activeRowCount++
            } catch (e: Exception) {
                // Catch any SQLiteFullException or IO error that slipped through
                Logger.e("$TAG: Failed to insert location (disk full?): ${e.message}")
            }
        }
    }

    /**
     * Rename active.db → <locId>.db and open a fresh active.db.
     */
    fun tagActiveDb(locId: Long): Boolean {
        // Close current active DB
        synchronized(dbLock) {
            // The handle must be closed before the file is renamed; the lock is released
            // afterwards, so an insert arriving before openActiveDb() finds no DB and is dropped.
            activeDb?.close()
            activeDb = null
            activeRowCount = 0      // reset cache so next openActiveDb() counts correctly
        }

        val tagged = taggedFile(locId)

        if (tagged.exists()) {
            Logger.w("$TAG: $locId.db already exists – overwriting")
            // Any earlier file for the same locId is discarded, so its rows are lost if they were
            // never acknowledged.
            tagged.delete()
        }

        // Renaming moves the whole file, so the tagged copy keeps the same table layout
        // readPositions expects.
        val renamed = if (activeFile().exists()) {
            activeFile().renameTo(tagged).also { ok ->
                if (ok) Logger.i("$TAG: active.db → $locId.db (${tagged.length()} bytes)")
                else Logger.e("$TAG: Failed to rename active.db → $locId.db")
            }
        } else {
            Logger.w("$TAG: active.db missing when tagging loc_id=$locId (was already empty)")
            false
        }

        // Create fresh active.db
        openActiveDb()

        // A renamed but empty file still exists on disk and reports false here; the caller decides
        // whether to delete it.
        val hasData = renamed && tagged.exists() && rowCount(tagged) > 0
        Logger.i("$TAG: tagActiveDb loc_id=$locId → hasData=$hasData")
        return hasData
    }

    /**
     * Return all rows from [locId].db as "pos" strings.
     * Caller must NOT need to worry about DB lifecycle - this opens + closes internally.
     */
    fun readPositions(locId: Long): List<String> {
        val file = taggedFile(locId)
        if (!file.exists()) return emptyList()
        return try {
            val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            val results = mutableListOf<String>()
            // Ordering by the AUTOINCREMENT id returns positions in insertion order.
            db.rawQuery("SELECT $COL_POS FROM $TABLE ORDER BY id ASC", null).use { c ->
                while (c.moveToNext()) results.add(c.getString(0))
            }
            db.close()
            results
        } catch (e: Exception) {
            Logger.e("$TAG: Error reading $locId.db: ${e.message}")
            // A corrupt or unreadable file looks the same as a missing one: an empty list.
            emptyList()
        }
    }

    /**
     * Delete [locId].db after a confirmed server ACK.
     * Returns true if the file existed and was deleted.
     */
    fun deleteTaggedDb(locId: Long): Boolean {
        val file = taggedFile(locId)
        return if (file.exists()) {
            // The log line is written even if delete() returns false.
            file.delete().also { Logger.i("$TAG: Deleted $locId.db") }
        } else {
            Logger.w("$TAG: deleteTaggedDb – $locId.db not found (duplicate ACK?)")
            false
        }
    }

    /**
     * Return list of all loc_ids that have a .db file on disk (not active.db).
     */
    fun getTaggedLocIds(): List<Long> =
        folder.listFiles()
            ?.filter { it.isFile && it.name != ACTIVE_DB && it.extension == "db" }
            ?.mapNotNull { it.nameWithoutExtension.toLongOrNull() }
            ?.sorted()
            ?: emptyList()

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun rowCount(file: File): Int {
        if (!file.exists()) return 0
        return try {
            val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            val count = db.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
            db.close()
            count
        } catch (e: Exception) { 0 }
    }
}
