package com.bitmovin.player.offline

import com.bitmovin.player.config.media.AdaptiveSource
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.ProgressiveSource
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.json.SourceItemAdapter
import com.google.gson.annotations.JsonAdapter
import java.io.File

/**
 * Offline based source that is configured using [SourceItem].
 */
@JsonAdapter(SourceItemAdapter::class)
open class OfflineSourceItem : SourceItem {
    companion object {
        /**
         * Converts a [SourceItem] to an [OfflineSourceItem] with the given [cacheDirectory]
         * and its underlying media.
         *
         * @param sourceItem Source item to convert.
         * @param cacheDirectory The directory in which to store the offline data.
         * @throws IllegalArgumentException If the [sourceItem] has no type.
         */
        @JvmStatic
        fun fromSourceItem(sourceItem: SourceItem, cacheDirectory: File): OfflineSourceItem {
            // The type selects which source field is read; any type other than these four makes
            // the conversion throw before anything else is copied.
            val offlineSourceItem = when (sourceItem.type) {
                // Only cacheDirectory comes from the caller. drmId and trackStateFile start as
                // null, and restrictToOffline starts as false.
                MediaSourceType.DASH -> OfflineSourceItem(
                    sourceItem.dashSource,
                    drmId = null,
                    cacheDirectory,
                    null,
                    false
                )

                MediaSourceType.HLS -> OfflineSourceItem(
                    sourceItem.hlsSource,
                    drmId = null,
                    cacheDirectory,
                    null,
                    false
                )

                MediaSourceType.SMOOTH -> OfflineSourceItem(
                    sourceItem.smoothSource,
                    drmId = null,
                    cacheDirectory,
                    null,
                    false
                )

                // Progressive content may have several sources, so the list constructor is used
                // here rather than the single-source one.
                MediaSourceType.PROGRESSIVE -> OfflineSourceItem(
                    sourceItem.progressiveSources,
                    drmId = null,
                    cacheDirectory,
                    null,
                    false
                )

                else -> throw IllegalArgumentException("Provided SourceItem has no type.")
            }.apply {
                // None of the constructors accept title, description or poster, so they are
                // assigned on the new item once it is built.
                title = sourceItem.title
                description = sourceItem.description
                // The poster URL is null when the source item has no poster source; the
                // persistence flag is passed through unchanged.
                setPosterImage(sourceItem.posterSource?.url, sourceItem.isPosterPersistent)
            }

            // Each subtitle track goes through addSubtitleTrack, the same path a caller would use;
            // an empty list adds nothing.
            for (subtitleTrack in sourceItem.subtitleTracks) {
                offlineSourceItem.addSubtitleTrack(subtitleTrack)
            }

            // DRM configurations are copied the same way, but drmId stays null however many
            // configurations are added.
            for (drmConfig in sourceItem.drmConfigurations) {
                offlineSourceItem.addDRMConfiguration(drmConfig)
            }

            // The remaining settings are copied as they are, including null values.
            offlineSourceItem.thumbnailTrack = sourceItem.thumbnailTrack
            offlineSourceItem.labelingConfiguration = sourceItem.labelingConfiguration
            offlineSourceItem.vrConfiguration = sourceItem.vrConfiguration
            offlineSourceItem.videoCodecPriority = sourceItem.videoCodecPriority
            offlineSourceItem.audioCodecPriority = sourceItem.audioCodecPriority

            return offlineSourceItem
        }
    }

    /**
     * The DRM id of the offline content.
     */
    var drmId: ByteArray?

    /**
     * The directory in which to store the offline data.
     */
    var cacheDirectory: File

    /**
     * The file in which to store offline track state.
     */
    var trackStateFile: File? = null

    /**
     * If `true` only offline data is used.
     */
    @get:JvmName("isRestrictToOffline")
    var restrictToOffline = false

    /**
     * Creates an OfflineSourceItem based on the given [url].
     *
     * @param url The url of the source to load when offline playback is started.
     * @param drmId The DRM id of the offline content.
     * @param cacheDirectory The directory in which to store the offline data.
     * @param trackStateFile The file in which to store offline track state.
     * @param restrictToOffline If `true` only offline data is used.
     */
    constructor(
        url: String?,
        drmId: ByteArray?,
        cacheDirectory: File,
        trackStateFile: File?,
        restrictToOffline: Boolean
    ) : super(url) {
        // Every constructor stores the same four fields; only the super call differs in how the
        // source is described.
        this.drmId = drmId
        this.cacheDirectory = cacheDirectory
        this.trackStateFile = trackStateFile
        this.restrictToOffline = restrictToOffline
    }

    /**
     * Creates an OfflineSourceItem based on an [AdaptiveSource].
     *
     * @param source The source to load when offline playback is started.
     * @param drmId The DRM id of the offline content.
     * @param cacheDirectory The directory in which to store the offline data.
     * @param trackStateFile The file in which to store offline track state.
     * @param restrictToOffline If `true` only offline data is used.
     */
    constructor(
        source: AdaptiveSource?,
        drmId: ByteArray?,
        cacheDirectory: File,
        trackStateFile: File?,
        restrictToOffline: Boolean
    ) : super(source) {
        this.drmId = drmId
        this.cacheDirectory = cacheDirectory
        this.trackStateFile = trackStateFile
        this.restrictToOffline = restrictToOffline
    }

    /**
     * Creates an OfflineSourceItem based on a [ProgressiveSource].
     *
     * @param source The source to load when offline playback is started.
     * @param drmId The DRM id of the offline content.
     * @param cacheDirectory The directory in which to store the offline data.
     * @param trackStateFile The file in which to store offline track state.
     * @param restrictToOffline If `true` only offline data is used.
     */
    constructor(
        source: ProgressiveSource?,
        drmId: ByteArray?,
        cacheDirectory: File,
        trackStateFile: File?,
        restrictToOffline: Boolean
    ) : super(source) {
        this.drmId = drmId
        this.cacheDirectory = cacheDirectory
        this.trackStateFile = trackStateFile
        this.restrictToOffline = restrictToOffline
    }

    /**
     * Creates an OfflineSourceItem based on a list of [ProgressiveSource] items.
     *
     * @param sources The sources to load when offline playback is started.
     * @param drmId The DRM id of the offline content.
     * @param cacheDirectory The directory in which to store the offline data.
     * @param trackStateFile The file in which to store offline track state.
     * @param restrictToOffline If `true` only offline data is used.
     */
    constructor(
        sources: List<ProgressiveSource>?,
        drmId: ByteArray?,
        cacheDirectory: File,
        trackStateFile: File?,
        restrictToOffline: Boolean
    ) : super(sources) {
        this.drmId = drmId
        this.cacheDirectory = cacheDirectory
        this.trackStateFile = trackStateFile
        this.restrictToOffline = restrictToOffline
    }
}
