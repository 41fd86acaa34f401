/*
 * Holds a download state per stream key in a concurrent map keyed by StreamKeyIdentityFactory's
 * identity, and reads absent keys as NOT_DOWNLOADED.
 */
package com.bitmovin.player.offline.download

import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.google.android.exoplayer2.offline.StreamKey
import java.util.concurrent.ConcurrentHashMap

internal open class OptionStateStore {
    private val entries = ConcurrentHashMap<StreamKeyIdentity, OfflineOptionEntryState>()

    fun getState(key: StreamKey): OfflineOptionEntryState {
        return entries[StreamKeyIdentityFactory.create(key)] ?: OfflineOptionEntryState.NOT_DOWNLOADED
    }

    fun setState(key: StreamKey, state: OfflineOptionEntryState) {
        // NOT_DOWNLOADED is stored as absence, so the map holds only keys in other states.
        if (state == OfflineOptionEntryState.NOT_DOWNLOADED) {
            entries.remove(StreamKeyIdentityFactory.create(key))
        } else {
            entries[StreamKeyIdentityFactory.create(key)] = state
        }
    }

    open fun clear() {
        entries.clear()
    }
}
