package com.bitmovin.player.offline

import com.bitmovin.player.config.Configuration
import com.bitmovin.player.offline.service.BitmovinDownloadService
import com.google.android.exoplayer2.scheduler.Requirements

import kotlinx.android.parcel.Parcelize

/**
 * Configuration for offline support.
 *
 * @param maxSimultaneousDownloads Maximum number of downloads for different stream variants a long running task
 *                                 ([com.bitmovin.player.offline.service.BitmovinDownloadService]) can execute
 *                                 simultaneously. Default is 3.
 * @param maxSimultaneousSegmentDownloads Maximum number of segments the manager may attempt to download at the same
 *                                        time for a single
 *                                        [com.bitmovin.player.config.media.SourceItem]. Default is 3.
 * @param requirements Describes the requirements needed to be met before the downloads start.
 *                     The default value of requirements is
 *                     [com.bitmovin.player.offline.service.BitmovinDownloadService.DEFAULT_REQUIREMENTS].
 * @param tweaksConfiguration A tweaks configuration.
 */
@Parcelize
class OfflineConfiguration(
    var maxSimultaneousDownloads: Int = 3,
    var maxSimultaneousSegmentDownloads: Int = 3,
    var requirements: Requirements = BitmovinDownloadService.DEFAULT_REQUIREMENTS,
    val tweaksConfiguration: OfflineTweaksConfiguration = OfflineTweaksConfiguration()
) : Configuration()
