/*
 * Converts decoded Metadata into the player's metadata events, choosing a converter and a type
 * label.
 */
package com.bitmovin.player.exoplayer.metadata

import com.bitmovin.player.api.event.data.MetadataEvent
import com.bitmovin.player.api.event.data.MetadataParsedEvent
import com.bitmovin.player.util.converter.fromEmsg
import com.bitmovin.player.util.converter.fromId3
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.Id3Frame

/**
 * Only the first entry is checked, so at least one entry is needed. If it is an Id3Frame, the
 * whole Metadata goes to fromId3 labelled "ID3"; otherwise it goes to fromEmsg as "EMSG".
 */
private fun Metadata.toMetadataPair(time: Double): Pair<com.bitmovin.player.model.Metadata?, String> = when {
    this[0] is Id3Frame -> fromId3(this, time) to "ID3"
    else -> fromEmsg(this, time) to "EMSG"
}

internal fun Metadata.toBitmovinMetadataEvent(time: Double): MetadataEvent =
    toMetadataPair(time).let { MetadataEvent(it.first, it.second) }

internal fun Metadata.toBitmovinMetadataParsedEvent(time: Double): MetadataParsedEvent =
    toMetadataPair(time).let { MetadataParsedEvent(it.first, it.second) }
