package com.bitmovin.player.offline.service.task

import android.util.Pair
import androidx.annotation.RequiresApi
import com.bitmovin.player.offline.OfflineContent
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One logger for this package, named after OfflineDownloadTask.
 */
internal val logger: Logger = LoggerFactory.getLogger(OfflineDownloadTask::class.java)

/**
 * Resolves the first element of a pair, or null if there is no pair.
 */
internal fun <F, S> Pair<F, S>?.firstOrNull(): F? {
    return this?.first
}

/**
 * Resolves the second element of a pair, or null if there is no pair.
 */
internal fun <F, S> Pair<F, S>?.secondOrNull(): S? {
    return this?.second
}

/**
 * The stream key's period, group and track indices must be in range for this manifest. Otherwise
 * list access throws IndexOutOfBoundsException.
 */
internal fun getRepresentation(dashManifest: DashManifest, streamKey: StreamKey): Representation {
    val period = dashManifest.getPeriod(streamKey.periodIndex)
    val adaptationSet = period.adaptationSets[streamKey.groupIndex]
    return adaptationSet.representations[streamKey.trackIndex]
}

/**
 * A media playlist yields null. For a master playlist, the first variant whose format carries DRM
 * init data is chosen; ExoPlayer 2.14.2 keeps the master playlist's session keys apart from the
 * variants, so without such a variant the first session key makes the format.
 */
internal fun getHlsFormat(hlsPlaylist: HlsPlaylist): Format? {
    if (hlsPlaylist is HlsMasterPlaylist) {
        val variants = hlsPlaylist.variants
        if (variants != null) {
            return variants.map { it.format }.firstOrNull { it.drmInitData != null }
                ?: hlsPlaylist.sessionKeyDrmInitData.firstOrNull()?.let { Format.Builder().setDrmInitData(it).build() }
        }
    }
    return null
}

internal fun getAdaptationSetType(dashManifest: DashManifest, streamKey: StreamKey): Int {
    val period = dashManifest.getPeriod(streamKey.periodIndex)
    return period.adaptationSets[streamKey.groupIndex].type
}

/**
 * Formats from all stream elements are scanned in order. The first with DRM init data wins, or
 * null if none has any.
 */
internal fun getSmoothFormat(ssManifest: SsManifest): Format? {
    return ssManifest.streamElements
        .flatMap { it.formats.toList() }
        .firstOrNull { it.drmInitData != null }
}

/**
 * checkTracks keeps its default of true, so an empty set of stored tracks clears the license
 * instead of downloading one.
 */
@RequiresApi(18)
internal fun createOfflineDownloadTask(
    offlineContent: OfflineContent,
    userAgent: String,
    streamKeys: List<StreamKey>
) = OfflineDownloadTask(offlineContent, userAgent, streamKeys = streamKeys)
