@file:JvmName("RepresentationWrappers")
@file:Suppress("UnstableApiUsage")

package com.bitmovin.player.streaming.dash

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler
import com.google.android.exoplayer2.source.dash.manifest.Representation

/**
 * Create a new Bitmovin representation holder based on the provided Representation instance.
 *
 * @param periodDurationUs Period duration [us]
 * @param trackType Track type
 * @param enableEventMessageTrack Whether to enable an event message track
 * @param closedCaptionFormats Additional closed caption formats
 * @param playerEmsgHandler Player emsg handler
 */
fun Representation.wrapWithBitmovinHolder(
    periodDurationUs: Long,
    trackType: Int,
    enableEventMessageTrack: Boolean,
    closedCaptionFormats: List<Format>?,
    playerEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
): BitmovinRepresentationHolder = BitmovinRepresentationHolder(
        periodDurationUs,
        trackType,
        this,
        enableEventMessageTrack,
        closedCaptionFormats,
        playerEmsgHandler
    )
