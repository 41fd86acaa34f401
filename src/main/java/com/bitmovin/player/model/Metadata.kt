package com.bitmovin.player.model

/**
 * Timed metadata (ID3 or EMSG) found in the stream, at [startTime] seconds.
 */
data class Metadata(
    val entries: List<com.google.android.exoplayer2.metadata.Metadata.Entry>,
    val startTime: Double,
)
