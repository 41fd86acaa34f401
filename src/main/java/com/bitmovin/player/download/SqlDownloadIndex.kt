package com.bitmovin.player.download

import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex

/**
 * ExoPlayer's DefaultDownloadIndex is final and appends [tableName] to its SQL table name unquoted, so
 * the name (a folder path) is handed on hex-encoded, which keeps it unique and safe in SQL.
 */
internal fun SqlDownloadIndex(databaseProvider: DatabaseProvider, tableName: String) =
    DefaultDownloadIndex(databaseProvider, tableName.toByteArray().joinToString("") { "%02x".format(it) })
