/*
 * Pairs a period's adaptation sets with the index arrays that group them into track groups.
 */
package com.bitmovin.player.offline.download.dash

import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet

internal data class DashTrackGroupMapping(
    val adaptationSets: List<AdaptationSet>,
    val adaptationSetIndicesPerTrackGroup: List<IntArray>
)
