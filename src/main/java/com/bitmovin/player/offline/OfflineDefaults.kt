/*
 * Parsers that turn stored track identifier strings back into TrackIdentifier objects.
 */
package com.bitmovin.player.offline

import com.bitmovin.player.offline.storage.StreamKeyTrackIdentifier
import com.bitmovin.player.offline.storage.ThumbnailTrackIdentifier
import com.bitmovin.player.offline.storage.TrackIdentifier
import com.google.android.exoplayer2.offline.StreamKey

/**
 * Each parser returns null for strings not in its form. The second keeps only integer parts and
 * needs exactly three, so "1:2:3" gives (1, 2, 3) and "1:2" gives null, while "1:x:2:3" also gives
 * (1, 2, 3).
 */
internal object OfflineDefaults {
    /** Read the stored identifiers: the thumbnail track and "period:group:track" stream keys. */
    val trackKeyDeserializers: Array<(String) -> TrackIdentifier<*>?> = arrayOf(
        { id -> if (id == ThumbnailTrackIdentifier.id) ThumbnailTrackIdentifier else null },
        { id ->
            id.split(':').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 3 }
                ?.let { StreamKeyTrackIdentifier(StreamKey(it[0], it[1], it[2])) }
        }
    )
}
