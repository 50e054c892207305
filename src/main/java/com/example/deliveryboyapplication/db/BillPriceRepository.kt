/*
 * Keeps a price for each bill id in SQLite, so inserting a price for a known bill overwrites it
 * and looking up an unknown bill returns null. A single instance, built lazily by getInstance,
 * opens a writable database once and reuses it for every call. Deletes work either on a list of
 * ids or on the whole table.
 */
package com.example.deliveryboyapplication.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

// ---------- Repository / singleton ----------
class BillPriceRepository private constructor(context: Context) {

    /**
     * The database is opened in the constructor, so the first getInstance call may create the file
     * and run onCreate.
     */
    private val db: SQLiteDatabase = BillPriceDbHelper(context.applicationContext).writableDatabase

    fun insertPrice(jsbillId: Int, price: Double) {
        val cv = ContentValues().apply {
            put(BillPriceDbHelper.COL_JSBILL_ID, jsbillId)
            put(BillPriceDbHelper.COL_PRICE, price)
        }
        // Replaces any existing price stored for this bill
        db.insertWithOnConflict(BillPriceDbHelper.TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getPrice(jsbillId: Int): Double? {
        return db.query(
            BillPriceDbHelper.TABLE,
            arrayOf(BillPriceDbHelper.COL_PRICE),
            "${BillPriceDbHelper.COL_JSBILL_ID} = ?",
            arrayOf(jsbillId.toString()),
            null, null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDouble(0) else null
        }
    }

    fun getAllPrices(): Map<Int, Double> {
        val map = mutableMapOf<Int, Double>()
        db.query(
            BillPriceDbHelper.TABLE,
            arrayOf(BillPriceDbHelper.COL_JSBILL_ID, BillPriceDbHelper.COL_PRICE),
            null,
            null,
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                map[cursor.getInt(0)] = cursor.getDouble(1)
            }
        }
        return map
    }
    fun deletePrices(jsbillIds: List<Int>) {
        if (jsbillIds.isEmpty()) return
        // For ids [3, 8, 9] this yields "?,?,?", giving jsbill_id IN (?,?,?) with args
        // "3","8","9"; the early return above keeps an invalid IN () from being built.
        val placeholders = jsbillIds.joinToString(",") { "?" }
        db.delete(
            BillPriceDbHelper.TABLE,
            "${BillPriceDbHelper.COL_JSBILL_ID} IN ($placeholders)",
            jsbillIds.map { it.toString() }.toTypedArray()
        )
    }

    fun clearAll() {
        db.delete(BillPriceDbHelper.TABLE, null, null)
    }

    companion object {
        @Volatile
        private var instance: BillPriceRepository? = null

        fun getInstance(context: Context): BillPriceRepository {
            return instance ?: synchronized(this) {
                // Checked again under the lock so threads racing past the first check build only
                // one repository; the application context keeps it from holding an Activity.
                instance ?: BillPriceRepository(context).also { instance = it }
            }
        }
    }
}
