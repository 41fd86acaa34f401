package com.bitmovin.player.drm

import com.bitmovin.player.api.event.data.DrmDataParsedEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.core.events.EventEmitter
import com.bitmovin.player.exoplayer.ExoPlayerAdapter
import com.bitmovin.player.model.drm.DrmData
import com.bitmovin.player.service.drm.DrmService
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData
import com.google.android.exoplayer2.source.hls.HlsManifest

/**
 * Tracks the Widevine DRM data found in the segments of an HLS source and emits every new entry
 * as PSSH_BOX DRM data.
 *
 * @property exoPlayer the ExoPlayer instance, used to access the ExoPlayer [Player.EventListener] callbacks.
 * @property eventEmitter used for notifying tracked drm data information changes.
 */
internal class HlsDrmDataTracker(
    private val exoPlayer: ExoPlayerAdapter,
    private val eventEmitter: EventEmitter
) : PlayerComponent(), DrmDataListener, DrmService {

    /**
     * Scheme data already reported for the current source. It is cleared on unload, so the same
     * entries are reported again for the next source.
     */
    private val schemeDataList: MutableList<SchemeData> = mutableListOf()

    private val playerListener = object : Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // The timeline callback can still arrive while the component is disabled. It is
            // ignored then.
            if (!isRunning) return

            // A null or non-HLS manifest fails the safe cast and is ignored.
            val manifest = exoPlayer.currentManifest as? HlsManifest
            manifest?.let { collectDrmData(it) }
        }
    }

    override fun start() {
        super.start()

        exoPlayer.addListener(playerListener)

        // reset the SchemeData tracking when the source is unloaded.
        eventEmitter.addEventListener(SourceUnloadedEvent::class, ::onSourceUnloaded)
    }

    override fun stop() {
        exoPlayer.removeListener(playerListener)

        eventEmitter.removeEventListener(SourceUnloadedEvent::class, ::onSourceUnloaded)

        super.stop()
    }

    // this is called on every timeline change, even if there's no change in the DRM data,
    // so we need to track entities that changed. only HLS manifests are handled.
    private fun collectDrmData(manifest: HlsManifest) {
        val segments = manifest.mediaPlaylist.segments
        // Segments without drmInitData contribute nothing, and only entries for the Widevine UUID
        // are kept.
        val allSegmentsSchemeData = segments.flatMap { segment ->
            segment.drmInitData?.getSchemeDataForUuid(WidevineConfiguration.UUID)
                .orEmpty()
        }
        // Segments sharing one key carry equal SchemeData. For example, 3 segments with the same
        // key give 3 entries here, which `distinct()` reduces to 1.
        val distinctSegmentsSchemeData = allSegmentsSchemeData.distinct()

        val newSchemeData = mutableListOf<SchemeData>()
        distinctSegmentsSchemeData.forEach { newSchemeDataItem ->
            // if the scheme data was not seen before then we should process it.
            // we are only looking to track changes.
            if (!schemeDataList.contains(newSchemeDataItem)) {
                newSchemeData.add(newSchemeDataItem)
            }
        }

        // An entry is recorded as seen even when its data is null. Such an entry is therefore
        // never revisited, and only entries with data dispatch a DrmDataParsedEvent.
        newSchemeData.forEach { item ->
            schemeDataList.add(item)
            item.data?.let { data ->
                eventEmitter.dispatchEvent(DrmDataParsedEvent(DrmData(data, DrmData.Type.PSSH_BOX)))
            }
        }
    }

    private fun onSourceUnloaded(@Suppress("UNUSED_PARAMETER") event: SourceUnloadedEvent) {
        schemeDataList.clear()
    }
}
