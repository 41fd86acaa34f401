package com.bitmovin.player.offline.download.dash

import com.google.android.exoplayer2.source.dash.manifest.Period

internal open class DashTrackGroupMapper {
    open fun buildTrackGroupMapping(period: Period): DashTrackGroupMapping {
        // ExoPlayer 2.14.2 keeps DashMediaPeriod's grouping private. As there, adaptation sets that
        // name each other in an adaptation-set-switching property form one track group, in the
        // order of their first set; every other set is a group of its own.
        val adaptationSets = period.adaptationSets
        val groupOf = IntArray(adaptationSets.size) { it }
        adaptationSets.forEachIndexed { index, adaptationSet ->
            adaptationSet.supplementalProperties
                .filter { it.schemeIdUri == "urn:mpeg:dash:adaptation-set-switching:2016" }
                .flatMap { it.value.orEmpty().split(',') }
                .map { id -> adaptationSets.indexOfFirst { it.id.toString() == id.trim() } }
                .filter { it > index }
                .forEach { groupOf[it] = groupOf[index] }
        }

        return DashTrackGroupMapping(adaptationSets, groupOf.distinct().map { group ->
            adaptationSets.indices.filter { groupOf[it] == group }.toIntArray()
        })
    }
}
