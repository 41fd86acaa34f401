/*
 * Supplies the player's internal SQLite database as an ExoPlayer DatabaseProvider, at schema
 * version 1. Creating and upgrading leave the database untouched. On a downgrade, every object
 * listed in sqlite_master is dropped except sqlite_sequence. Each failed drop is logged, and the
 * rest still run.
 */
package com.bitmovin.player.exoplayer.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.util.Log

/**
 * A [DatabaseProvider] backed by the player's internal SQLite database.
 */
internal class DatabaseHelper(context: Context) : SQLiteOpenHelper(context.applicationContext, "bitmovin_internal.db", null, 1), DatabaseProvider {
    override fun onCreate(db: SQLiteDatabase) {
        // Do nothing.
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Do nothing.
    }

    /**
     * Runs when the stored version is higher than 1; everything is wiped instead of being
     * migrated.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop all tables.
        dropAllTables(db)
    }

    private fun dropAllTables(db: SQLiteDatabase) {
        db.query(
            "sqlite_master",
            arrayOf("type", "name"),
            null,
            null,
            null,
            null,
            null
        ).use {
            // Rows can be tables, indexes, views or triggers, and each row gets its own DROP
            // statement.
            while (it.moveToNext()) {
                val type = it.getString(0)
                val name = it.getString(1)
                // sqlite_sequence is SQLite's internal autoincrement table, which cannot be
                // dropped directly.
                if ("sqlite_sequence" != name) {
                    // For example, type "table" and name "foo" give "DROP table IF EXISTS foo". IF
                    // EXISTS matters because dropping a table also removes its indexes, which may
                    // still come up later in this cursor.
                    var dropSql = "DROP $type IF EXISTS $name"
                    // A failure is only logged, so one bad object doesn't stop the others from
                    // being dropped.
                    try {
                        db.execSQL(dropSql)
                    } catch (e: SQLException) {
                        Log.e(TAG, "Error executing $dropSql", e)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "BitmovinDatabaseProvider"
    }
}
