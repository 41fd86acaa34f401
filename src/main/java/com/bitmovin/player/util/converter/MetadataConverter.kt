package com.bitmovin.player.util.converter

import com.bitmovin.player.model.Metadata

/**
 * Turns ExoPlayer's metadata, found at [time] seconds, into the player's: its entries (ID3 frames
 * or EMSG event messages) as they are.
 */
internal fun fromId3(metadata: com.google.android.exoplayer2.metadata.Metadata, time: Double): Metadata =
    fromEntries(metadata, time)

internal fun fromEmsg(metadata: com.google.android.exoplayer2.metadata.Metadata, time: Double): Metadata =
    fromEntries(metadata, time)

private fun fromEntries(metadata: com.google.android.exoplayer2.metadata.Metadata, time: Double) =
    Metadata((0 until metadata.length()).map { metadata[it] }, time)
