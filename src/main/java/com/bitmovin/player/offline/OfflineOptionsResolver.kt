/*
 * Flattens content options into one entry list and selects stream keys by entry action.
 */
package com.bitmovin.player.offline

import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntry
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.getStreamKey
import com.google.android.exoplayer2.offline.StreamKey

/**
 * The track entries (video, audio, text) of a set of options.
 */
internal object OfflineOptionsResolver {
    /**
     * Entries are ordered video first, then audio, then text.
     */
    fun resolve(options: OfflineContentOptions) =
        ResolvedOptions(options.videoOptions + options.audioOptions + options.textOptions)

    class ResolvedOptions(private val entries: List<OfflineOptionEntry>) : Iterable<OfflineOptionEntry> by entries {
        // Keeps list order and yields an empty list when no entry has the given action.
        fun getStreamKeysFor(action: OfflineOptionEntryAction): List<StreamKey> =
            entries.filter { it.action == action }.map { it.getStreamKey() }
    }
}
