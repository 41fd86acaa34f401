package com.bitmovin.player.offline.download.dash

import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.dash.DashMediaPeriod
import com.google.android.exoplayer2.source.dash.manifest.Period

internal open class DashTrackGroupMapper {
    open fun buildTrackGroupMapping(period: Period): DashTrackGroupMapping {
        // Only the track groups (the pair's second element) are kept. The dummy DRM session
        // manager is enough because only the grouping is read.
        val trackGroups = DashMediaPeriod.buildTrackGroups(DrmSessionManager.getDummyDrmSessionManager(),
                period.adaptationSets,
                period.eventStreams
        ).second

        return DashTrackGroupMapping(period.adaptationSets, trackGroups.map {
            it.adaptationSetIndices
        })
    }
}
