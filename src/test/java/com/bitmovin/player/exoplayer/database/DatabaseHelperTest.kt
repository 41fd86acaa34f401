/*
 * Checks DatabaseHelper's downgrade handling. A database file stored at version 2, holding a table
 * and an index, must come back from the helper empty and at version 1.
 */
package com.bitmovin.player.exoplayer.database

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    @Test
    fun aNewerDatabaseIsWipedOnDowngrade() {
        val context = RuntimeEnvironment.getApplication()
        val file = context.getDatabasePath("bitmovin_internal.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE downloads (id TEXT PRIMARY KEY)")
            it.execSQL("CREATE INDEX downloads_id ON downloads (id)")
            it.version = 2
        }

        val db = DatabaseHelper(context).readableDatabase
        // Names starting with android_ are skipped because Android's SQLite layer adds
        // android_metadata itself. The index is listed here too, so a count of 0 means both
        // objects were dropped.
        db.rawQuery("SELECT name FROM sqlite_master WHERE name NOT LIKE 'android_%'", null).use {
            assertEquals(0, it.count)
        }
        assertEquals(1, db.version)
    }
}
