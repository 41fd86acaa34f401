package com.bitmovin.player.download

import android.database.DatabaseUtils
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex

internal class SqlDownloadIndex(databaseProvider: DatabaseProvider, tableName: String) :
    DefaultDownloadIndex(databaseProvider, tableName) {
    // Override the table name with an escaped version of the same table name.
    init {
        // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so a'b
        // becomes 'a''b'.
        this.tableName = DatabaseUtils.sqlEscapeString(tableName)
    }
}
