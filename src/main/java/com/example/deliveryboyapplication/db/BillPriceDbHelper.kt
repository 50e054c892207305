/*
 * Creates the SQLite file that holds one stored price per bill id; BillPriceRepository does all
 * reads and writes, and this helper only defines the schema.
 */
package com.example.deliveryboyapplication.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// ---------- Database helper (raw SQLite) ----------
class BillPriceDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "bill_prices.db"
        const val DATABASE_VERSION = 1
        const val TABLE = "jsbill_prices"
        const val COL_JSBILL_ID = "jsbill_id"
        const val COL_PRICE = "price"
    }

    /**
     * Runs only when the file does not exist yet; jsbill_id as primary key allows one price per
     * bill, which the repository's replace-on-conflict insert relies on.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createTable = """
            CREATE TABLE $TABLE (
                $COL_JSBILL_ID INTEGER PRIMARY KEY,
                $COL_PRICE REAL NOT NULL
            )
        """
        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No migrations yet
    }

}
