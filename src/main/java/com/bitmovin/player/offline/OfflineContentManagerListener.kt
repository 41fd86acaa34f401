/*
 * Callbacks for offline content work, each naming its source item.
 */
package com.bitmovin.player.offline

import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.offline.options.OfflineContentOptions

/**
 * Receives the results of an [OfflineContentManager].
 */
interface OfflineContentManagerListener {
    fun onCompleted(sourceItem: SourceItem, options: OfflineContentOptions)
    /**
     * A code plus an optional message describe the failure.
     */
    fun onError(sourceItem: SourceItem, code: Int, message: String?)
    fun onProgress(sourceItem: SourceItem, progress: Float)
    /**
     * Options arrive both here and with onCompleted.
     */
    fun onOptionsAvailable(sourceItem: SourceItem, options: OfflineContentOptions)
    fun onDrmLicenseUpdated(sourceItem: SourceItem)
    fun onSuspended(sourceItem: SourceItem)
    fun onResumed(sourceItem: SourceItem)
}
